/*
 * Shows a dialog telling an anonymous user that an account is needed. It logs a create-account
 * hint when the dialog appears and a hint tap when the user continues, then opens the login screen
 * with the given navFrom. The secondary button only closes the dialog.
 */
package flipboard.util

import android.app.Activity
import android.support.annotation.StringRes
import flipboard.activities.AccountLoginActivity
import flipboard.app.R
import flipboard.gui.CustomAlertDialog
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

class AccountLoginPrompt {

    companion object {

        /**
         * Prompt to log in before performing certain actions
         */
        @JvmStatic
        fun showAccountRequiredPrompt(activity: Activity, navFrom: String) {
            // Uses a fixed title and message pair; callers that need other text call showPrompt
            // directly.
            showPrompt(activity, R.string.accept_invite_flipboard_account_required_alert_title, R.string.create_account_prompt_title, navFrom)
        }

        fun showPrompt(activity: Activity, @StringRes title: Int, @StringRes message: Int, navFrom: String) {
            UsageTracker.submitHint(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)

            val builder = CustomAlertDialog.createFromResources(activity, title, message).apply {
                setPrimaryAction(R.string.continue_button) {
                    UsageTracker.submitHintTap(UsageEvent.EventDataType.create_account, UsageEvent.MethodEventData.anonymous_user)
                    // navFrom is passed to the login activity unchanged, along with false.
                    AccountLoginActivity.start(activity, false, navFrom)
                }

                setSecondaryAction(R.string.not_now_button)
                show()
            }
        }
    }
}
