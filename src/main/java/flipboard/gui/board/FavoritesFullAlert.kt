/*
 * Shows an alert saying the favorites list is full, with the given limit formatted into the
 * message. The primary action opens the favorites reorder sheet, and the secondary action only
 * dismisses the alert.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CustomAlertDialog
import flipboard.toolbox.Formatter
import flipboard.toolbox.usage.UsageEvent

object FavoritesFullAlert {

    @JvmStatic
    fun show(activity: FlipboardActivity, limit: String) {
        val title = activity.getString(R.string.favorites_full_alert_title)
        val message = Formatter.format(activity.getString(R.string.favorites_full_alert_message_format), limit)
        val builder = CustomAlertDialog.create(activity, title, message)
        builder.setPrimaryAction(R.string.favorites_full_edit_home_button_title, {
            // A null section makes the controller log its dismissal as a generic edit_home event,
            // with favorites_full as the target.
            val controller = FavoritesReorderController(activity, null, UsageEvent.MethodEventData.favorites_full)
            controller.show()
        })
        builder.setSecondaryAction(R.string.not_now_button)
        builder.show()
    }
}
