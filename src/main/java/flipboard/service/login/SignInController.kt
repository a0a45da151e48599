package flipboard.service.login

import flipboard.activities.FlipboardActivity
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchHelper2
import flipboard.util.SignInHelper

/**
 * Handlers left null are skipped without error when their method is chosen.
 */
class SignInController(val activity: FlipboardActivity, val singleSignOnEnabled: Boolean, val resultListener: SignInResultListener) {
    var accountKitHandler: AccountKitSignInHandler? = null
    var googleHandler: GoogleLogin? = null
    var facebookHandler: FacebookSignInHandler? = null
    var twitterHandler: TwitterLogin? = null
    var samsungHandler: SamsungLogin? = null

    /**
     * Starts the sign-in process with the given service.
     *
     * @param accountMethod          account method chosen by the user
     * @param connectTappedThisVisit whether the user tapped the connect button on this visit
     * @return false if there is no network, true otherwise
     */
    fun signIn(accountMethod: SignInHelper.SignInMethod, connectTappedThisVisit: Boolean, displayingSignInError: Boolean, source: String?): Boolean {
        // The connect tap is logged before the network check, so it is recorded even without a
        // network.
        FirstLaunchHelper2.logConnectTap(connectTappedThisVisit, source, accountMethod)

        var result: Boolean
        // A true return here means no network: the error is logged and sign-in never starts.
        if (FirstLaunchHelper2.checkNetworkAndWarn(activity)) {
            SignInHelper.logDisplayError(UsageEvent.EventDataType.no_network.name, accountMethod, displayingSignInError)
            result = false
        } else {
            when (accountMethod) {
                SignInHelper.SignInMethod.facebookaccountkit -> accountKitHandler?.startSignIn(activity)
                SignInHelper.SignInMethod.google -> googleHandler?.startSignIn(activity)
                SignInHelper.SignInMethod.facebook -> facebookHandler?.startSignIn(activity)
                SignInHelper.SignInMethod.twitter -> twitterHandler?.startSignIn(activity)
                SignInHelper.SignInMethod.samsung -> samsungHandler?.startSignIn(activity)
                // Flipboard sign-in needs no external handler but still returns true.
                SignInHelper.SignInMethod.flipboard -> { /* Do nothing */
                }
            }
            result = true
        }

        return result
    }

}
