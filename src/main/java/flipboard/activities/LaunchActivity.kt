/*
 * Acts as the launcher entry point: it sets the orientation, records widget taps, forwards to the
 * next screen and then finishes itself. On first launch, a stored Play Store referral response is
 * opened directly if it is valid and then removed from preferences; otherwise the first-launch
 * flow starts. Later launches go to the home carousel or the TOC screen, depending on the home
 * mode. Start-trace times are recorded in onCreate, onStart and onResume before the super calls.
 */
package flipboard.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.google.firebase.perf.metrics.AppStartTrace
import flipboard.base.JsonHelper
import flipboard.gui.board.HomeCarouselActivity
import flipboard.model.LengthenURLResponse
import flipboard.service.FlipboardManager
import flipboard.usage.UsageTracker
import flipboard.util.FlipLog
import flipboard.util.LengthenedUrlOpener
import flipboard.util.Navigator

class LaunchActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.LaunchActivity")
        super.onCreate(savedInstanceState)
        // If this activity is not the root of its task, the app already has screens in this task,
        // so it closes without starting anything on top of them.
        if (!isTaskRoot) {
            finish()
            return
        }

        // Phones stay in portrait unless the always_allow_rotation preference is set, while
        // tablets always follow the user's rotation.
        if (!FlipboardManager.instance.isTablet) {
            requestedOrientation = if (FlipboardManager.getPreferences().getBoolean("always_allow_rotation", false))
                ActivityInfo.SCREEN_ORIENTATION_USER
            else
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        if (intent.getStringExtra("launch_from") == "widget") {
            UsageTracker.submitWidgetTap(intent, null, null, null)
        }

        if (FlipboardManager.instance.isFirstLaunch) {
            //on first launch, look for play store referral data
            val referralJsonString = FlipboardManager.getPreferences().getString(playStoreReferralKey, null)

            // A missing or blank stored string skips JSON parsing and leaves the response null.
            val referralLinkResponse = referralJsonString?.takeIf { it.isNotBlank() }?.let {
                FlipLog.MAIN.info("LaunchActivity has a playstore referral")
                JsonHelper.fromJson(referralJsonString, LengthenURLResponse::class.java)
            }
            if (LengthenedUrlOpener.isValidResponse(referralLinkResponse)) {
                FlipLog.MAIN.info("LaunchActivity handling flipit referral")
                LengthenedUrlOpener.openLengthenedUrl(this, referralLinkResponse!!.result, "firstlaunch", null)
                //we don't need to keep storing this data
                FlipboardManager.getPreferences().edit().remove(playStoreReferralKey).apply()
            } else {
                FlipLog.MAIN.info("LaunchActivity - either no or not a valid lengthenURLResponse")
                val intent = Navigator.getFirstLaunchIntent(this)
                // REORDER_TO_FRONT brings an already running instance of the target activity
                // forward instead of creating a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                intent.putExtra(subscribeReferralKey, true)
                startActivity(intent)
            }
        } else {
            startActivity(createIntent(this))
        }

        // Every path through onCreate ends here, so this activity never stays in the back stack
        // after forwarding.
        finish()
    }

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.LaunchActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.LaunchActivity")
        super.onStart()
    }

    companion object {
        val subscribeReferralKey = "subscribe_to_play_store_referral"
        /**
         * Preference key for the referral lengthen-URL response stored as JSON; it is read and
         * then cleared on first launch.
         */
        val playStoreReferralKey = "key_playstore_flipit_redirect"

        /**
         * Build an intent that launches the home activity for the current [FlipboardManager.HomeMode].
         */
        @JvmStatic
        fun createIntent(context: Context): Intent = if (FlipboardManager.instance.homeMode == FlipboardManager.HomeMode.HOME_CAROUSEL) {
            // The carousel is opened with startup as its navigation source.
            HomeCarouselActivity.IntentFactory.createIntent(context, "startup", null)
        } else {
            Intent(context, TOCActivity::class.java)
        }
    }
}
