package flipboard.service.login

import android.app.Activity
import android.content.Intent
import com.facebook.login.l
import com.facebook.login.n
import flipboard.service.ConfigAccess
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper

/**
 * Reports sign-in results through the Facebook SDK callback and resultListener.
 */
class FacebookSignInHandler(val resultListener: SignInResultListener) : SignInHandler {

    private val callbackManager: com.facebook.e

    init {
        this.callbackManager = com.facebook.e.a.a()
    }

    override fun startSignIn(activity: Activity) {
        val getUserCallback = object : com.facebook.g<n> {
            override fun a(loginResult: n?) {
                val token: String? = loginResult?.a()?.b()
                if (token != null) {
                    // Successful login, pass the credentials on
                    resultListener.onTokenReceived("facebook", token, null)
                } else {
                    // No token
                    resultListener.onSignInError("facebook", null, UsageEvent.EventDataType.empty_token.name)
                }
            }

            override fun a() {
                // Canceled
                resultListener.onCancelled(SignInHelper.SignInMethod.facebook)
            }

            override fun a(error: com.facebook.i) {
                // Error
                resultListener.onSignInError("facebook", null, error.message)
            }
        }

        // The callback is registered before login starts so the result has somewhere to go.
        l.a().a(callbackManager, getUserCallback)

        // Permissions come from a comma-separated config value.
        val permissions = ConfigAccess.getConfigSetting().FacebookSingleSignOnReadPermissions.split(',')
        l.a().a(activity, permissions)
    }

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // The activity result must be passed here for the registered callback to fire.
        return callbackManager.a(requestCode, resultCode, intent)
    }

}
