package flipboard.service.login

import android.content.Intent
import com.facebook.FacebookSdk
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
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


    // ---- k-act2: attaching the handlers whose sign-in service is available on this device
    /** Attaches the Google handler when Play services can be used here; false when they can't. */
    fun attachGoogleHandler(credentialResultListener: GoogleLogin.CredentialResultListener): Boolean {
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            return false
        }
        googleHandler = GoogleLogin(activity, resultListener, credentialResultListener)
        return true
    }

    /** Attaches the Facebook handler when the Facebook SDK is set up (with an app id); false when not. */
    fun attachFacebookHandler(): Boolean {
        if (!FacebookSdk.isInitialized()) {
            return false
        }
        facebookHandler = FacebookSignInHandler(resultListener)
        return true
    }

    fun attachTwitterHandler() {
        twitterHandler = TwitterLogin(resultListener)
    }

    /** Attaches the Samsung handler when the Samsung account app is installed; false when not. */
    fun attachSamsungHandler(): Boolean {
        val accountView = Intent().setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        if (activity.packageManager.resolveActivity(accountView, 0) == null) {
            return false
        }
        samsungHandler = SamsungLogin(resultListener)
        return true
    }

    /**
     * Asks Google for saved sign-ins (logging in) or account hints (signing up); the answer goes to
     * the Google handler's credential listener. False when there is no Google handler.
     */
    fun requestSmartLockCredentials(isLoginMode: Boolean): Boolean {
        val handler = googleHandler ?: return false
        handler.requestSmartLockCredentials(activity, isLoginMode)
        return true
    }

    /** Offers an activity result to the attached handlers until one of them takes it. */
    fun callHandlersOnActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        listOf<SignInHandler?>(accountKitHandler, googleHandler, facebookHandler, twitterHandler, samsungHandler)
                .any { it?.handleResult(activity, requestCode, resultCode, data) == true }
    }
}
