/*
 * Signs users in with Google Play services and uses its Smart Lock credential store to fetch,
 * suggest and save sign-ins. One GoogleApiClient, built in init, serves every call. Each flow
 * starts a system activity under its own request code, so the host activity must pass its results
 * to handleResult, which routes them by code to resultListener or credentialResultListener. A
 * Google sign-in continues in SignInTask, which swaps the account email for an OAuth token and
 * posts the result back to the UI thread. authToken, account and pendingAction carry state between
 * these steps.
 */
package flipboard.service.login

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.support.v4.app.FragmentActivity
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig
import com.google.android.gms.auth.api.credentials.CredentialRequest
import com.google.android.gms.auth.api.credentials.CredentialRequestResult
import com.google.android.gms.auth.api.credentials.CredentialsApi
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.auth.api.credentials.IdentityProviders
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.api.Status
import com.google.android.gms.plus.Plus
import flipboard.service.FlipboardManager
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper.SignInCredentials
import flipboard.util.SignInHelper.SignInMethod
import java.io.IOException

class GoogleLogin(
    activity: FragmentActivity,
    private val resultListener: SignInResultListener,
    private val credentialResultListener: CredentialResultListener
) : SignInHandler {

    /**
     * Receives Smart Lock outcomes: a ready sign-in, a failure that may carry hint details to
     * prefill, or the user's choice of another sign-in method.
     */
    interface CredentialResultListener {
        fun onLoginSucceeded(credentials: SignInCredentials)
        fun onLoginFailed(credentials: SignInCredentials?)
        fun onProviderChosen(signInMethod: SignInMethod)
    }

    companion object

    /**
     * The four codes differ from one another, and from SamsungLogin's 133 and 134, so handleResult
     * can tell which flow an activity result belongs to.
     */
    private val signInRequestCode = 131
    private val credentialRequestCode = 128
    private val hintRequestCode = 130
    private val pendingActionRequestCode = 129

    /**
     * Holds the last token from GoogleAuthUtil.getToken, so that clearCredentials can clear it
     * before the next sign-in.
     */
    private var authToken: String? = null
    /**
     * Set only by a successful sign-in result. If a later result fails, SignInTask falls back to
     * the account kept from an earlier success.
     */
    private var account: GoogleSignInAccount? = null
    // Run once a resolution started by StatusResultCallback returns
    private var pendingAction: (() -> Unit)? = null

    /**
     * enableAutoManage ties connecting and disconnecting to the activity's lifecycle, so callers
     * never connect it themselves.
     */
    val apiClient: GoogleApiClient

    init {
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestProfile()
            .build()

        apiClient = GoogleApiClient.Builder(activity)
            .enableAutoManage(activity, null)
            .addApi(Auth.CREDENTIALS_API)
            .addApi(Auth.GOOGLE_SIGN_IN_API, options)
            .addApi(Plus.API)
            .build()
    }

    /**
     * Signs out and clears any earlier token first, so the account picker starts fresh. The
     * picker's result returns through handleResult under signInRequestCode.
     */
    override fun startSignIn(activity: Activity) {
        clearCredentials(activity)
        activity.startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(apiClient), signInRequestCode)
    }

    /**
     * Returns true for all four codes, even when the result code matches no branch. Any other code
     * returns false, so the caller can offer it to another handler.
     */
    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = when {
        // Handles the result of a resolution started by CredentialRequestCallback, which is
        // usually the saved-account chooser.
        requestCode == credentialRequestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val credentials = parseCredential(data, true)
                    if (credentials != null) {
                        credentialResultListener.onLoginSucceeded(credentials)
                    } else {
                        credentialResultListener.onLoginFailed(null)
                    }
                }
                // Cancelling the chooser is reported as a choice of the flipboard (email and
                // password) method, not as a failure.
                Activity.RESULT_CANCELED -> {
                    credentialResultListener.onProviderChosen(SignInMethod.flipboard)
                }
                CredentialsApi.ACTIVITY_RESULT_NO_HINTS_AVAILABLE -> {
                    credentialResultListener.onLoginFailed(null)
                }
            }
            true
        }
        // A picked hint is still reported through onLoginFailed, with its id, name and token and
        // with signUp false. The caller gets details to prefill but no finished login.
        requestCode == hintRequestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> credentialResultListener.onLoginFailed(parseCredential(data, false))
                else -> credentialResultListener.onLoginFailed(null)
            }
            true
        }
        // Runs the callback stored by StatusResultCallback whatever the result code, then clears
        // it so a later result can't run it again.
        requestCode == pendingActionRequestCode -> {
            pendingAction?.let { it() }
            pendingAction = null
            true
        }
        requestCode == signInRequestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // The token exchange is handed to SignInTask through runWhenReady rather than
                    // run here.
                    FlipboardManager.instance.runWhenReady(SignInTask(this, data, activity))
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onCancelled(SignInMethod.google)
                }
            }
            true
        }
        else -> false
    }

    /**
     * A null token is reported as an empty_token sign-in error, not as success.
     */
    private class PostSuccessRunnable(private val token: String?,
                                      private val task: SignInTask) : Runnable {
        override fun run() {
            if (token != null) {
                task.outer.resultListener.onTokenReceived("googleplus", token, null)
            } else {
                task.outer.resultListener.onSignInError("googleplus", null, UsageEvent.EventDataType.empty_token.name)
            }
        }
    }

    /**
     * Both error runnables pass only the exception message on as the error detail.
     */
    private class PostIoErrorRunnable(private val exception: IOException,
                                      private val task: SignInTask) : Runnable {
        override fun run() {
            task.outer.resultListener.onSignInError("googleplus", null, exception.message)
        }
    }

    private class PostAuthErrorRunnable(private val exception: GoogleAuthException,
                                        private val task: SignInTask) : Runnable {
        override fun run() {
            task.outer.resultListener.onSignInError("googleplus", null, exception.message)
        }
    }

    // Exchanges the signed-in account for an OAuth token and reports the outcome on the UI thread
    private class SignInTask(val outer: GoogleLogin,
                             val intent: Intent?,
                             val activity: Activity)
        : () -> Unit {

        /**
         * Reports nothing when no email is known, that is, when neither this result nor an earlier
         * one gave a signed-in account.
         */
        override fun invoke() {
            val signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(intent)
            if (signInResult != null && signInResult.isSuccess) {
                outer.account = signInResult.signInAccount
            }

            val email = outer.account?.email

            if (email != null) {
                try {
                    // The scope asks for email and profile access. The token is also stored in
                    // outer.authToken so that clearCredentials can clear it later.
                    outer.authToken = GoogleAuthUtil.getToken(activity, email, "oauth2:email profile")
                    // The runnable copies the token when it is built, so clearCredentials setting
                    // authToken to null just after does not change what it reports.
                    activity.runOnUiThread (
                            PostSuccessRunnable(outer.authToken, this)
                    )
                    outer.clearCredentials(activity)
                } catch (recoverable: UserRecoverableAuthException) {
                    // Starts the consent screen under signInRequestCode. If the user accepts,
                    // handleResult runs a new SignInTask, which calls getToken again with the same
                    // account.
                    activity.startActivityForResult(recoverable.intent, outer.signInRequestCode)
                } catch (io: IOException) {
                    io.printStackTrace()
                    activity.runOnUiThread (
                            PostIoErrorRunnable(io, this)
                    )
                    outer.clearCredentials(activity)
                } catch (authError: GoogleAuthException) {
                    authError.printStackTrace()
                    activity.runOnUiThread(
                            PostAuthErrorRunnable(authError, this)
                    )
                    outer.clearCredentials(activity)
                }
            }
        }

    }

    /**
     * Signs out only while the client is connected; otherwise only the cached token is cleared.
     */
    private fun clearCredentials(context: Context) {
        // Clear auth credentials
        if (apiClient.isConnected) {
            Auth.GoogleSignInApi.signOut(apiClient)
        }

        authToken?.let {
            try {
                // Failures to clear are only logged. authToken is reset anyway, so a stale token
                // is never cleared twice.
                GoogleAuthUtil.clearToken(context, it)
            } catch (authError: GoogleAuthException) {
                authError.printStackTrace()
            } catch (io: IOException) {
                io.printStackTrace()
            }
            authToken = null
        }
    }

    /**
     * The hint picker's result comes back under hintRequestCode. If the intent can't be sent, the
     * failure is reported at once with no details.
     */
    private fun requestCredentials(activity: Activity) {
        // Show the Google account hint picker
        val hintRequest = HintRequest.Builder()
                .setHintPickerConfig(CredentialPickerConfig.Builder()
                        .setShowAddAccountButton(true)
                        .build())
                .setEmailAddressIdentifierSupported(true)
                .setIdTokenRequested(true)
                .setAccountTypes(IdentityProviders.GOOGLE)
                .build()
        val intent = Auth.CredentialsApi.getHintPickerIntent(apiClient, hintRequest)
        try {
            activity.startIntentSenderForResult(intent.intentSender, hintRequestCode, null, 0, 0, 0)
        } catch (e: IntentSender.SendIntentException) {
            credentialResultListener.onLoginFailed(null)
        }

    }

    /**
     * Runs callback exactly once in each branch: at once on success, without a resolution, or when
     * the resolution can't start. Otherwise it runs later from handleResult under
     * pendingActionRequestCode. The result is treated as a Status.
     */
    class StatusResultCallback<R : Result>(private val outer: GoogleLogin,
                                           private val callback: () -> Unit,
                                           private val activity: Activity) : ResultCallback<R> {
        override fun onResult(result: R) {
            result as Status
            if (result.isSuccess) {
                callback()
            } else if (result.hasResolution()) {
                try {
                    outer.pendingAction = callback
                    result.startResolutionForResult(activity, outer.pendingActionRequestCode)
                } catch (e: IntentSender.SendIntentException) {
                    callback()
                }

            } else {
                callback()
            }
        }
    }

    /**
     * On success the saved credential is reported as a finished login. RESOLUTION_REQUIRED (for
     * example, several saved accounts) opens a chooser under credentialRequestCode. Any other
     * failure, or a chooser that can't start, falls back to the hint picker.
     */
    class CredentialRequestCallback<R : Result>(private val outer: GoogleLogin,
                                                private val activity: Activity) : ResultCallback<R> {
        override fun onResult(result: R) {
            result as CredentialRequestResult
            if (result.status.isSuccess) {
                val credential = result.credential
                var idToken: String? = null
                // Takes the first ID token if there is one; otherwise idToken stays null.
                val idTokenCredential = credential.idTokens.firstOrNull()
                if (idTokenCredential != null) {
                    idToken = idTokenCredential.idToken
                }
                // A credential with no password, such as a Google account, gets an empty password
                // string.
                outer.credentialResultListener.onLoginSucceeded(SignInCredentials(credential.id, credential.name, credential.password ?: "", idToken, hasOptionalName = true, signUp = true))
            } else {
                val status = result.status
                if (status.statusCode == CommonStatusCodes.RESOLUTION_REQUIRED) {
                    try {
                        status.startResolutionForResult(activity, outer.credentialRequestCode)
                    } catch (e: IntentSender.SendIntentException) {
                        outer.requestCredentials(activity)
                    }

                } else {
                    outer.requestCredentials(activity)
                }
            }
        }
    }


    /**
     * Returns null when there is no data or no Credential extra. trySilently is passed on
     * unchanged as the signUp flag.
     */
    private fun parseCredential(data: Intent?, trySilently: Boolean): SignInCredentials? {
        if (data != null) {
            val credential = data.getParcelableExtra<Credential>(Credential.EXTRA_KEY)
            if (credential != null) {
                return SignInCredentials(credential.id,
                        credential.name,
                        credential.password ?: "",
                        credential.idTokens.firstOrNull()?.idToken,
                        hasOptionalName = true,
                        signUp = trySilently)
            }
        }
        return null
    }

    // ---- k-act2: Smart Lock
    /**
     * Logging in: asks for the saved sign-ins (falling back to the account hints); signing up:
     * shows the account hints. The answer goes to the credential listener.
     */
    fun requestSmartLockCredentials(activity: Activity, isLoginMode: Boolean) {
        if (isLoginMode) {
            val request = CredentialRequest.Builder()
                    .setPasswordLoginSupported(true)
                    .setAccountTypes(IdentityProviders.GOOGLE)
                    .build()
            Auth.CredentialsApi.request(apiClient, request).setResultCallback(CredentialRequestCallback<CredentialRequestResult>(this, activity))
        } else {
            requestCredentials(activity)
        }
    }

    /** Saves the sign-in with Smart Lock; the callback runs afterwards, also when it wasn't saved. */
    fun saveCredentials(activity: Activity, username: String?, password: String, callback: () -> Unit) {
        // The username becomes the credential's id. StatusResultCallback makes sure callback runs
        // after the save, including when a resolution screen is needed first.
        val credential = Credential.Builder(username).setPassword(password).build()
        Auth.CredentialsApi.save(apiClient, credential).setResultCallback(StatusResultCallback<Status>(this, callback, activity))
    }
}
