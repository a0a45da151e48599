/*
 * Signs in with the account app named by the intents, in two activity steps. startSignIn opens the
 * app's account screen. When handleResult sees that screen return OK with the disclaimer accepted,
 * it starts a second request for an access token. That request's token and API server URL go to
 * resultListener. Both steps return through handleResult under their own request codes, so the
 * host activity must pass its activity results on.
 */
package flipboard.service.login

import android.app.Activity
import android.content.Intent
import flipboard.app.R
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.SignInHelper.SignInMethod

class SamsungLogin(val resultListener: SignInResultListener) : SignInHandler {

    companion object

    /**
     * The two codes separate the account-screen result from the access-token result in
     * handleResult.
     */
    private val requestCode = 133
    private val samsungAccessTokenRequestCode = 134

    override fun startSignIn(activity: Activity) {
        val samsungAccountIntent = Intent()
        samsungAccountIntent.setClassName("com.osp.app.signin", "com.osp.app.signin.AccountView")
        samsungAccountIntent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
        samsungAccountIntent.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET")
        samsungAccountIntent.putExtra("account_mode", "AGREE_TO_DISCLAIMER")
        samsungAccountIntent.putExtra("OSP_VER", "OSP_02")
        activity.startActivityForResult(samsungAccountIntent, requestCode)
    }

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean = when {
        requestCode == this.requestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // With no data, or without the agreement flag, the flow stops with a
                    // need_agree_to_disclaimer error instead of asking for a token.
                    if (data != null && data.getBooleanExtra("is_agree_to_disclaimer", false)) {
                        val samsungAccessTokenIntent = Intent("com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN")
                        samsungAccessTokenIntent.putExtra("client_id", "YOUR_SAMSUNG_CLIENT_ID")
                        samsungAccessTokenIntent.putExtra("client_secret", "YOUR_SAMSUNG_CLIENT_SECRET")
                        // Asks for extra fields with the token; only api_server_url is read back
                        // below.
                        samsungAccessTokenIntent.putExtra("additional", arrayOf("api_server_url","auth_server_url","login_id","login_id_type"))

                        activity.startActivityForResult(samsungAccessTokenIntent, samsungAccessTokenRequestCode)
                    } else {
                        resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_need_authorize_flipboard), "need_agree_to_disclaimer")
                    }
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onCancelled(SignInMethod.samsung)
                }
                else -> resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_not_logged_in_samsung), "not_logged_in_to_samsung_account")
            }
            true
        }
        requestCode == samsungAccessTokenRequestCode -> {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    val accessToken = data?.getStringExtra("access_token")
                    if (accessToken != null) {
                        var apiServerUrl = data?.getStringExtra("api_server_url")
                        if (apiServerUrl != null && !apiServerUrl.startsWith("http")) {
                            apiServerUrl = "https://" + apiServerUrl
                        }
                        resultListener.onTokenReceived("samsung", accessToken, apiServerUrl)
                    } else {
                        // An OK result without a token is reported as an empty_token error.
                        resultListener.onSignInError("samsung", null, UsageEvent.EventDataType.empty_token.name)
                    }
                }
                Activity.RESULT_CANCELED -> {
                    resultListener.onCancelled(SignInMethod.samsung)
                }
                else -> resultListener.onSignInError("samsung", activity.getString(R.string.samsung_sso_error_not_logged_in_samsung), "not_logged_in_to_samsung_account")
            }
            true
        }
        else -> false
    }
}
