/*
 * Decides and shows app-level prompts: an update alert or a pending rate-me flag, limited-access
 * alerts for subscription services, a snackbar that opens a remembered article, and a
 * session-expired re-login dialog. The update and rate-me checks share the
 * HappyUserManager.rateTimeKey preference, so writing it in either path moves the other's timer.
 * Dialogs are AlertDialogFragment instances shown through the activity's support fragment manager
 * under fixed tags. Their listeners submit usage events, launch the store or the login screen, or
 * clear FlipboardManager's isReloggingIn guard. The pending section and feed item are module state
 * that showOpenArticleSnackbar reads and clears.
 */
package flipboard.service

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.design.widget.Snackbar
import android.support.v4.app.DialogFragment
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.activities.SectionActivity
import flipboard.activities.ServiceLoginActivity
import flipboard.app.R
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListener
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.FeedItem
import flipboard.toolbox.Formatter
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageEvent.CommonEventData
import flipboard.util.FlipboardUtils
import flipboard.util.HappyUserManager
import flipboard.util.Navigator
import flipboard.util.ResultCallback

object ServiceAlerts {

    /**
     * The section and article remembered for showOpenArticleSnackbar; both must be non-null, and
     * the article must have a title, for a snackbar to appear.
     */
    private var pendingSection: Section? = null
    private var pendingFeedItem: FeedItem? = null

    /**
     * Handles at most one prompt per call: if the update alert is shown it returns early.
     * Otherwise it checks rate-me eligibility and, when every condition holds, only marks the rate
     * prompt pending through HappyUserManager rather than showing a dialog.
     */
    fun showUpdateAlert(activity: Activity) {
        val instance = FlipboardManager.instance

        val launchCount = instance.launchCount
        val config = ConfigSettingStore.config
        val now = System.currentTimeMillis()
        val preferences = FlipboardManager.instance.preferences
        val timeCheckRateMe = preferences.getLong(HappyUserManager.rateTimeKey, 0)
        val updateCount = preferences.getInt("update_alert_count", 0)
        // A MaxUpdateAlerts of zero or less means there is no cap. With a cap of 3, for example,
        // the alert stops once update_alert_count reaches 3.
        val exceededUpdateCount = config.MaxUpdateAlerts > 0 && updateCount >= config.MaxUpdateAlerts
        val currentVersionCode = currentVersionCode()
        if (!exceededUpdateCount) {
            // A day is 1000*60*60*24 = 86,400,000 ms. Because the rate-me first check also writes
            // rateTimeKey, a recent rate-me check holds back the update alert as well.
            if (timeCheckRateMe < now - 1000 * 60 * 60 * 24) { // at most once a day
                if (launchCount > config.MinLaunchesToDisplayUpdate) {
                    val latestVersion = ConfigSettingStore.config.AppLatestVersion
                    // && binds before ||, so either condition alone is enough: a configured latest
                    // version that parses above the current one, or a running build below
                    // AppMinimumVersion.
                    if (latestVersion != null && FlipboardManager.instance.parseVersionCode(latestVersion) > currentVersionCode ||
                            isBelowMinimumVersion(currentVersionCode)) {
                        // The time and the incremented count are stored before the dialog is
                        // requested, so this attempt counts toward the day limit and the cap
                        // whatever the user then does.
                        preferences.edit().putLong(HappyUserManager.rateTimeKey, now).putInt("update_alert_count", updateCount + 1).apply()
                        showUpdateDialog(activity)
                        return
                    }
                }
            }
        }

        val happy = HappyUserManager.isHappyUser()
        var showRateMe = false
        if (config.AppRatingURL != null) {
            val appStateRateMe = preferences.getString(HappyUserManager.rateStateKey, null)
            val launchesAtCheckRateMe = preferences.getInt(HappyUserManager.rateLaunchKey, 0)
            // The prompt counts as answered when the stored state is the yes or no value, or when
            // the current user has a rateMeReply. A stored later value is not an answer.
            val rateMeAnswered = appStateRateMe != null && (appStateRateMe == HappyUserManager.yesValue || appStateRateMe == HappyUserManager.noValue) ||
                    instance.currentUser.rateMeReply != null
            if (!rateMeAnswered) {
                val timesRateMeShown = preferences.getInt("rate_me_shown_count", 0)
                // A MaxTimesToDisplayRateMe of 0 always blocks, because the stored count is never
                // below 0.
                val neverShowRateMe = timesRateMeShown >= config.MaxTimesToDisplayRateMe
                if (!neverShowRateMe) {
                    if (timeCheckRateMe != 0L) {
                        // The longer after-later wait applies only when the stored state is the
                        // later value. Config durations are in seconds, hence the *1000; for
                        // example, with 86400 the check passes from the stored time plus
                        // 86,400,000 ms.
                        if (appStateRateMe == null || appStateRateMe != HappyUserManager.laterValue || now >= timeCheckRateMe + config.MinTimeToDisplayRateMeAfterRateLater * 1000) {
                            if (now >= timeCheckRateMe + config.MinTimeToDisplayRateMe * 1000) {
                                // Launches are counted from the value recorded at the first check.
                                // For example, a recorded 5 and a minimum of 10 means launchCount
                                // must reach 15.
                                if (launchCount >= launchesAtCheckRateMe + config.MinLaunchesToDisplayRateMe) {
                                    if (happy) {
                                        showRateMe = true
                                    }
                                }
                            }
                        }
                    } else { // first check: only record the current launch count and time
                        // Both keys are written here, so the next call measures the rate-me waits,
                        // and the update alert's one-day limit, from this moment.
                        preferences.edit().putInt(HappyUserManager.rateLaunchKey, launchCount).putLong(HappyUserManager.rateTimeKey, now).apply()
                    }
                }
            }
        }

        if (showRateMe) {
            HappyUserManager.markRatePending()
        }
    }

    /**
     * Parses the running versionName with the same parseVersionCode used for config versions,
     * widened to Long so the two can be compared.
     */
    private fun currentVersionCode(): Long {
        return FlipboardManager.instance.parseVersionCode(FlipboardManager.instance.versionName).toLong()
    }

    /**
     * Returns false when no AppMinimumVersion is configured, and true only when the configured
     * minimum parses higher than versionCode.
     */
    private fun isBelowMinimumVersion(versionCode: Long): Boolean {
        val minimumVersion = ConfigSettingStore.config.AppMinimumVersion
        return minimumVersion != null && FlipboardManager.instance.parseVersionCode(minimumVersion) > versionCode
    }

    /**
     * The caller must pass a FlipboardActivity, or the cast before showIfAttached throws
     * ClassCastException. The usage event starts with success 0, is set to 1 on positive, and is
     * submitted from onDismiss with whatever value is set by then.
     */
    fun showUpdateDialog(activity: Activity) {
        val dlg = AlertDialogFragment()

        val currentVersion = currentVersionCode()

        val event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.alert)
        event.set(CommonEventData.type, "update_app")
        event.set(CommonEventData.success, 0)

        dlg.setListener(object : DialogListenerAdapter() {
            override fun onDismiss(dialog: DialogFragment) {
                super.onDismiss(dialog)
                event.submit()
            }

            override fun onCancel(dialog: DialogFragment) {
                super.onCancel(dialog)
                // Below the minimum version, cancelling finishes the calling activity; otherwise
                // cancelling only closes the dialog.
                if (isBelowMinimumVersion(currentVersion)) {
                    activity.finish()
                }
            }

            override fun onPositive(dialog: DialogFragment) {
                super.onPositive(dialog)
                // Nothing is launched when AppDownloadURL is null, but success is still set to 1
                // below.
                val appDownloadURL = ConfigSettingStore.config.AppDownloadURL
                if (appDownloadURL != null) {
                    // On this platform flag, the store is opened through a vendor intent action
                    // with a fixed product extra. Otherwise the download URL opens through
                    // ACTION_VIEW.
                    if (FlipboardManager.isBarnes) {
                        // open Barnes & Noble Store via intent
                        val intent = Intent()
                        intent.action = "com.bn.sdk.shop.details"
                        intent.putExtra("product_details_ean", "2940043906816")
                        activity.startActivity(intent)
                    } else {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(appDownloadURL)))
                    }
                }
                event.set(CommonEventData.success, 1)
            }
        })

        dlg.setPositiveText(R.string.update_button)

        // Below the minimum version the neutral button is left out, so update is the only button,
        // and the event is tagged with the forced display style.
        if (isBelowMinimumVersion(currentVersion)) {
            event.set(CommonEventData.display_style, "forced")
        } else {
            dlg.setNeutralText(R.string.cancel_button)
        }

        dlg.setMessage(R.string.cn_upgrade_hidden_version_alert_message)
        dlg.showIfAttached((activity as FlipboardActivity).supportFragmentManager, "upgrade")
    }

    /**
     * Shows the limited access alert if possible and returns true if it was shown
     */
    fun tryShowLimitedAccessAlert(activity: FlipboardActivity, service: String, showStandardUserAlert: Boolean, response: DialogListener?): Boolean {
        // Must run on the UI thread; the label passed here is only what the check reports.
        FlipboardUtils.checkUiThread("FlipboardManager:tryShowLimitedAccessAlertForService")
        var titleId = 0
        var messageId = 0
        val configService = FlipboardManager.instance.getConfigService(service)
        // Only services that are server-configured and marked as subscription services qualify.
        // Any other service leaves both ids at 0, so the method returns false.
        if (configService != null && configService.fromServer && configService.isSubscriptionService) {
            val account = FlipboardManager.instance.currentUser.getAccountForService(service)
            // A missing account and an account without a subscription get the same free-user title
            // and message.
            if (account == null) {
                titleId = limitedAccessTitleId(service)
                messageId = limitedAccessMessageId(service)
            } else if (!account.hasSubscription()) {
                titleId = limitedAccessTitleId(service)
                messageId = limitedAccessMessageId(service)
            } else if (!account.hasPremiumSubscription() || showStandardUserAlert) {
                if (service == "nytimes") {
                    // NYT specific
                    titleId = R.string.upgrade_alert_title
                } else if (service == "ft") {
                    // FT specific
                    titleId = if (!showStandardUserAlert) {
                        R.string.ft_login_standard_user_limited_access_alert_title
                    } else {
                        R.string.upgrade_alert_title
                    }
                }
                // Services other than "nytimes" and "ft" get message 0, which stops the dialog
                // below.
                messageId = if (service == "nytimes") {
                    R.string.nyt_limited_access_alert_message
                } else if (service == "ft") {
                    R.string.ft_login_standard_user_limited_access_alert_message
                } else {
                    0
                }
            }
        }
        // Both ids must be non-zero and the activity resumed; otherwise nothing is shown and the
        // method returns false.
        if (titleId > 0 && messageId > 0 && activity.isResumed()) {
            val dlg = AlertDialogFragment()
            dlg.setTitle(titleId)
            dlg.setMessage(messageId)
            dlg.setPositiveText(R.string.ok_button)
            dlg.setListener(response)
            dlg.showIfAttached(activity.supportFragmentManager, "limited_access")
            return true
        }
        return false
    }

    /**
     * The free-user message id, used for a missing account or no subscription; it is 0 for
     * services other than "nytimes" and "ft".
     */
    private fun limitedAccessMessageId(service: String): Int {
        return if (service == "nytimes") {
            R.string.nyt_limited_access_alert_message
        } else if (service == "ft") {
            R.string.ft_login_free_user_limited_access_alert_message
        } else {
            0
        }
    }

    /**
     * The free-user title id, used for a missing account or no subscription; it is 0 for services
     * other than "nytimes" and "ft".
     */
    private fun limitedAccessTitleId(service: String): Int {
        return if (service == "nytimes") {
            R.string.subscription_required_alert_title
        } else if (service == "ft") {
            R.string.upgrade_alert_title
        } else {
            0
        }
    }

    /**
     * Both pending fields are copied and cleared before any check, so each remembered pair gives
     * at most one snackbar. A pair that fails the checks is still discarded.
     */
    fun showOpenArticleSnackbar(view: View) {
        val section = pendingSection
        val articleToOpen = pendingFeedItem
        pendingSection = null
        pendingFeedItem = null
        if (section != null && articleToOpen != null) {
            val title = articleToOpen.title
            if (title != null) {
                // The snackbar lasts FlipboardManager.firstLaunchTimeout. Its action adds the
                // section only if the user has no section with that remoteid, so repeated taps add
                // no duplicate, and then opens the article with the "remembered_through_signup"
                // origin.
                Snackbar.make(view, title, FlipboardManager.firstLaunchTimeout)
                        .setAction(R.string.open_button) {
                            val instance = FlipboardManager.instance
                            if (instance.currentUser.findSection(section.tocSection.remoteid) == null) {
                                FlipboardManager.instance.currentUser.addSection(section)
                            }

                            Navigator.openFeedItem(it.context, articleToOpen, section, "remembered_through_signup")
                        }
                        .show()
            }
        }
    }

    /**
     * isReloggingIn acts as the re-login guard: one prompt at a time, cleared on cancel, neutral or a
     * login result.
     */
    fun relogin(serviceName: String?) {
        val instance = FlipboardManager.instance
        instance.logger.info("relogin %s, isReloggingIn=%s", serviceName, instance.isReloggingIn)
        // Nothing happens when serviceName is null, a re-login is already running, the service is
        // unknown to config, or no FlipboardActivity is resumed. The guard is not set in these
        // cases, so a later call can try again.
        if (serviceName != null && !instance.isReloggingIn) {
            val configService = instance.getConfigService(serviceName)
            if (configService != null) {
                // The cast assumes the current activity is a FlipboardActivity or null.
                val currentActivity = instance.currentActivity as FlipboardActivity?
                if (currentActivity != null && currentActivity.resumed) {
                    // Set only when the prompt is shown, so a re-login asked for in the background
                    // doesn't block later ones.
                    instance.isReloggingIn = true
                    val dlg = AlertDialogFragment()
                    dlg.setTitle(Formatter.format(instance.app.getString(R.string.session_expired_title_format), configService.name))
                    dlg.setMessage(Formatter.format(instance.app.getString(R.string.session_expired_message_format), configService.name))
                    dlg.setNeutralText(R.string.cancel_button)
                    dlg.setPositiveText(R.string.ok_button)
                    dlg.setListener(object : DialogListenerAdapter(){
                        override fun onNeutral(dialog: DialogFragment) {
                            super.onNeutral(dialog)
                            instance.isReloggingIn = false
                        }

                        override fun onCancel(dialog: DialogFragment) {
                            super.onCancel(dialog)
                            instance.isReloggingIn = false
                        }

                        override fun onPositive(dialog: DialogFragment) {
                            super.onPositive(dialog)
                            val user = instance.currentUser

                            // The login screen is told which service to log into, to open the
                            // section after success, and which usage origin to report.
                            val intent = Intent(currentActivity, ServiceLoginActivity::class.java)
                            intent.putExtra("service", serviceName)
                            intent.putExtra("viewSectionAfterSuccess", true)
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin")
                            // The account is captured before login so that the result handler can
                            // compare the old and new user ids.
                            val account = user.getAccountForService(serviceName)
                            // The request uses code 200. The listener clears the guard for every
                            // result code, failures included.
                            currentActivity.startActivityForResultWithListener(intent, 200, object : FlipboardActivity.ActivityResultListener {
                                override fun onResult(resultCode: Int, data: Intent?) {
                                    instance.isReloggingIn = false

                                    if (resultCode == Activity.RESULT_OK) {
                                        val newAccount = user.getAccountForService(serviceName)
                                        instance.logger.debug("relogin succeeded: old=%s, new=%s", account, newAccount)
                                        // If it is the same user, or there is no old or new
                                        // account to compare, sections are marked for the new
                                        // account. A different user id removes that service's
                                        // private sections.
                                        if (account == null || newAccount == null || account.getUserId() == newAccount.getUserId()) {
                                            user.markSectionsForAccount(newAccount)
                                        } else {
                                            //this is a different user - remove content sections from the old user
                                            user.removePrivateSections(serviceName)
                                        }
                                        // After any successful re-login, every open
                                        // SectionActivity is finished, whether or not the user
                                        // changed.
                                        FlipboardActivity.forEachInstance(SectionActivity::class.java, object : ResultCallback<SectionActivity> {
                                            override fun onResult(activity: SectionActivity) {
                                                activity.finish()
                                            }
                                        })
                                    } else {
                                        instance.logger.debug("relogin failed: %s", serviceName)
                                    }
                                }
                            })
                        }
                    })
                    dlg.showIfAttached(currentActivity.supportFragmentManager, "relogin")
                }
            }
        }
    }
}
