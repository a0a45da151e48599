/*
 * Handles the prompt shown before an invite can be accepted: a positive answer opens account
 * login, and when that activity returns, the invite confirmation is shown. Cancelling closes the
 * activity when the section has no items, so the user is not left on an empty screen.
 */
package flipboard.gui.section

import android.content.Intent
import android.support.v4.app.DialogFragment
import flipboard.activities.AccountLoginActivity
import flipboard.activities.FlipboardActivity
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.Invite
import flipboard.service.Section

internal class LoginForInviteDialog(private val activity: FlipboardActivity, private val invite: Invite, private val section: Section) : DialogListenerAdapter() {

    override fun onPositive(dialog: DialogFragment) {
        val intent = AccountLoginActivity.createIntent(activity, false, false, "invite", false)
        intent.putExtra(InviteExtras.extraInvite, invite.toString())
        activity.startActivityForResultWithListener(intent, 10026, object : FlipboardActivity.ActivityResultListener {
            override fun onResult(resultCode: Int, data: Intent?) {
                // The confirmation is shown for any result code, so it appears whether or not the
                // login succeeded.
                showAcceptInviteConfirm(activity, section, invite)
            }
        })
    }

    override fun onCancel(dialog: DialogFragment) {
        if (!section.hasItems()) {
            activity.finish()
        }
    }

}
