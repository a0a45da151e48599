/*
 * Signs in through the Facebook login manager and reports a token, a cancellation or an error to
 * the result listener. startSignIn registers a callback on this handler's callback manager and
 * asks for the read permissions listed in config. The result reaches that callback only when the
 * activity forwards it through handleResult. A successful login without a token is reported as an
 * empty-token error.
 */
package flipboard.service.login

import android.app.Activity
import android.content.Intent
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import flipboard.service.ConfigAccess
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper

class FacebookSignInHandler(val resultListener: SignInResultListener) : SignInHandler {

    private val callbackManager: com.facebook.CallbackManager

    init {
        this.callbackManager = com.facebook.CallbackManager.Factory.create()
    }

    override fun startSignIn(activity: Activity) {
        val getUserCallback = object : com.facebook.FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                val token: String? = loginResult?.getAccessToken()?.getToken()
                if (token != null) {
                    // Successful login, pass the credentials on
                    resultListener.onTokenReceived("facebook", token, null)
                } else {
                    // No token
                    resultListener.onSignInError("facebook", null, UsageEvent.EventDataType.empty_token.name)
                }
            }

            override fun onCancel() {
                // Canceled
                resultListener.onCancelled(SignInHelper.SignInMethod.facebook)
            }

            override fun onError(error: com.facebook.FacebookException) {
                // Error
                resultListener.onSignInError("facebook", null, error.message)
            }
        }

        // The callback is registered again on every startSignIn, while the callback manager is
        // created once per handler.
        LoginManager.getInstance().registerCallback(callbackManager, getUserCallback)

        // The config value is a comma-separated list, and the pieces are used as split, without
        // trimming.
        val permissions = ConfigAccess.getConfigSetting().FacebookSingleSignOnReadPermissions.split(',')
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions)
    }

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        // True when the callback manager recognizes the request code as one of Facebook's.
        return callbackManager.onActivityResult(requestCode, resultCode, intent)
    }

}
