package flipboard.service.login

import android.app.Activity
import android.content.Intent
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.x
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper

class AccountKitSignInHandler : SignInHandler {
    private lateinit var listener: SignInResultListener
    private var requestCode: Int = 0

    override fun startSignIn(activity: Activity) {
        // Clears any existing token first so the flow begins without a previous session.
        val existingAccessToken = com.facebook.accountkit.b.e()
        if (existingAccessToken != null) {
            com.facebook.accountkit.b.c()
        }

        val configurationBuilder = com.facebook.accountkit.ui.a.a(
                x.PHONE, AccountKitActivity.a.TOKEN)
        val configuration = configurationBuilder.a(AccountKitActivity.b.APP_NAME).a()

        val intent = Intent(activity, AccountKitActivity::class.java)
                .putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", configuration)
        // requestCode stays 0, so handleResult claims results that use code 0.
        activity.startActivityForResult(intent, requestCode)
    }

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int,
                              intent: Intent?): Boolean {
        // Results meant for other handlers are left for them.
        if (requestCode != this.requestCode) {
            return false
        }
        when (resultCode) {
            Activity.RESULT_CANCELED -> {
                // Sign in with account kit was canceled
                listener.onCancelled(SignInHelper.SignInMethod.facebookaccountkit)
            }
            else -> {
                val loginResult: com.facebook.accountkit.e? = intent?.getParcelableExtra("account_kit_log_in_result")
                var accessToken: com.facebook.accountkit.a? = null

                // A token is used only when the result has no error and c() is false.
                if (loginResult != null && loginResult.b() == null && !loginResult.c()) {
                    accessToken = loginResult.a()
                }

                val token = accessToken?.a()

                if (token != null) {
                    // No errors, we have a token
                    listener.onTokenReceived("facebookaccountkit", token, null)
                } else {
                    // No token
                    listener.onSignInError("facebookaccountkit", null, UsageEvent.EventDataType.empty_token.name)
                }
            }
        }
        // Returns true for any result that matches the request code, including cancellation.
        return true
    }
}
