package flipboard.service.login

import flipboard.util.SignInHelper

/**
 * Receives the outcome of a sign-in attempt.
 */
interface SignInResultListener {
    /**
     * The user cancelled the sign in process at the given service
     */
    fun onCancelled(method: SignInHelper.SignInMethod)

    /**
     * The sign in process at the given service returned the given token with the given secret
     *
     * @param service valid service key
     * @param token   the token returned by the service
     * @param secret  the secret that goes with the token, if any
     */
    fun onTokenReceived(service: String, token: String, secret: String?)

    /**
     * The sign in process at the given service encountered an error
     */
    fun onSignInError(service: String, token: String?, errorMessage: String?)
}
