/*
 * Wraps an inflated loading-failure view: it exposes offline and generic error strings plus the
 * title and subtitle text views for callers to fill, and forwards taps on the action button to the
 * given callback.
 */
package flipboard.gui.board

import android.view.View
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ViewBinder

internal class LoadingFailedHolder(val itemView: View, onActionClick: (View) -> Unit) {
    val offlineTitle: String by ViewBinder.bindString(itemView, R.string.fl_account_login_failed_offline_message)
    val offlineSubtitle: String by ViewBinder.bindString(itemView, R.string.audio_error_message_check_internet_connection)
    val errorTitle: String by ViewBinder.bindString(itemView, R.string.compose_upload_failed_title)
    val errorSubtitle: String by ViewBinder.bindString(itemView, R.string.please_try_again_later)
    val titleView = itemView.findViewById<View>(R.id.loading_failed_title) as TextView
    val subtitleView = itemView.findViewById<View>(R.id.loading_failed_subtitle) as TextView
    /**
     * The non-null assertion makes construction throw if the layout has no action button.
     */
    private val actionButton = itemView.findViewById<View>(R.id.loading_failed_action_button)!!

    init {
        actionButton.setOnClickListener(onActionClick)
    }
    fun hide() {
        itemView.visibility = View.GONE
    }
}
