/*
 * Runs phone-number sign-in through the Account Kit activity and reports the outcome to the
 * listener. startSignIn logs out any existing session, then launches the activity for a result
 * with this handler's request code. handleResult claims only results that carry that code. A
 * cancelled result reports cancellation. Any other result reports a token when the login result
 * has one with no error and no cancellation, and reports an empty-token error otherwise.
 */
package flipboard.service.login

import android.app.Activity
import android.content.Intent
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.LoginType
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper

class AccountKitSignInHandler(private val listener: SignInResultListener) : SignInHandler {
    /**
     * Stays 0; handleResult treats only results with this code as its own.
     */
    private var requestCode: Int = 0

    override fun startSignIn(activity: Activity) {
        val existingAccessToken = com.facebook.accountkit.AccountKit.getCurrentAccessToken()
        if (existingAccessToken != null) {
            // Logging out first makes each attempt perform a new login instead of finding the
            // earlier token.
            com.facebook.accountkit.AccountKit.logOut()
        }

        val configurationBuilder = com.facebook.accountkit.ui.AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN)
        val configuration = configurationBuilder.setTitleType(AccountKitActivity.TitleType.APP_NAME).build()

        val intent = Intent(activity, AccountKitActivity::class.java)
                .putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configuration)
        activity.startActivityForResult(intent, requestCode)
    }

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int,
                              intent: Intent?): Boolean {
        // Returning false lets SignInController's loop offer the result to the next handler.
        if (requestCode != this.requestCode) {
            return false
        }
        when (resultCode) {
            Activity.RESULT_CANCELED -> {
                // Sign in with account kit was canceled
                listener.onCancelled(SignInHelper.SignInMethod.facebookaccountkit)
            }
            else -> {
                val loginResult: com.facebook.accountkit.AccountKitLoginResult? = intent?.getParcelableExtra("account_kit_log_in_result")
                var accessToken: com.facebook.accountkit.AccessToken? = null

                if (loginResult != null && loginResult.error == null && !loginResult.wasCancelled()) {
                    accessToken = loginResult.accessToken
                }

                val token = accessToken?.token

                if (token != null) {
                    // No errors, we have a token
                    listener.onTokenReceived("facebookaccountkit", token, null)
                } else {
                    // No token
                    listener.onSignInError("facebookaccountkit", null, UsageEvent.EventDataType.empty_token.name)
                }
            }
        }
        // Any result with this request code counts as handled, whatever its outcome.
        return true
    }
}
