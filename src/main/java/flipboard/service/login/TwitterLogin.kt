/*
 * Signs in with the Twitter SDK and sends the session's token to resultListener as one formatted
 * string. The companion sets up Fabric once per process, before the first TwitterAuthClient is
 * built. startSignIn starts authorization, and the SDK callback reports success or failure.
 * handleResult must receive the activity results so the client can finish the flow.
 */
package flipboard.service.login

import android.app.Activity
import android.content.Intent
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterCore
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import flipboard.app.R
import flipboard.service.FlipboardManager
import io.fabric.sdk.android.Fabric

class TwitterLogin(private val resultListener: SignInResultListener) : SignInHandler {

    private val twitterAuthClient: TwitterAuthClient

    init {
        initializeFabric()
        twitterAuthClient = TwitterAuthClient()
    }

    companion object {
        private var initialized = false

        /**
         * Synchronized, with the initialized flag checked inside, so instances built at the same
         * time still set up Fabric only once.
         */
        @Synchronized
        private fun initializeFabric() {
            if (!initialized) {
                Fabric.with(FlipboardManager.instance.appContext, TwitterCore(TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET")))
                initialized = true
            }
        }
    }

    override fun startSignIn(activity: Activity) {
        twitterAuthClient.authorize(activity, object : Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                val twitterAuthToken = session.authToken
                // Fills the format string with the token, the secret, the user id and the user
                // name, in that order.
                val accessToken = String.format(activity.getString(R.string.sso_access_token_format_twitter), twitterAuthToken.token, twitterAuthToken.secret, session.userId, session.userName)
                resultListener.onTokenReceived("twitter", accessToken, null)
            }

            override fun failure(exception: TwitterException) {
                resultListener.onSignInError("twitter", null, exception.message)
            }
        })
    }

    override fun handleResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // The client owns its request code. A result is passed to the client only when the code
        // matches, and the return value tells the caller whether the result was used.
        val match = twitterAuthClient.requestCode == requestCode
        if (match) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data)
        }
        return match
    }
}
