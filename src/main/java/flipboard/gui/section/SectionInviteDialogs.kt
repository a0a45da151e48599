/*
 * Builds and shows the alert dialogs for accepting a magazine contributor invite and for leaving a
 * magazine as a contributor. Accepting goes from the confirm dialog to a server accept call on an
 * IO thread, then saves user state and shows a success dialog; if the section holds only a cover,
 * it is refreshed first. Failures show an error alert. Success and error dialogs appear only while
 * the activity is resumed, and all invite dialogs share one fragment tag. Removing oneself first
 * finds the magazine and the user's contributor entry, then calls the server and either refreshes
 * the section or closes the screen.
 */
package flipboard.gui.section

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.Toaster
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.model.Invite
import flipboard.service.FeedUpdater
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.Formatter
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.usage.UsageEvent
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * The message fills the invite title into a localized format, and createDialog gets 0, so no title
 * is set.
 */
fun showAcceptInviteSuccess(activity: FlipboardActivity, invite: Invite) {
    val messageId = R.string.accept_invite_success_message
    val successMessageFormat = activity.getString(messageId)
    val successMessage = Formatter.format(successMessageFormat, invite.title)
    val dialog = createDialog(0, successMessage).apply {
        setPositiveText(R.string.accept_invite_success_action_button)
    }
    showDialogIfActive(activity, dialog)
}

/**
 * Declining or dismissing without accepting closes the activity when the section is still empty.
 */
fun showAcceptInviteConfirm(activity: FlipboardActivity, section: Section, invite: Invite) {
    val dialog = AlertDialogFragment().apply {
        val confirmDialogTitleFormat = activity.getString(R.string.confirm_accept_invite_prompt_title_format)
        val confirmDialogTitle = Formatter.format(confirmDialogTitleFormat, invite.authorDisplayName, invite.title)
        setTitle(confirmDialogTitle)

        setPositiveText(R.string.accept_button)
        setNeutralText(R.string.cancel_button)
        setListener(object : DialogListenerAdapter() {
            // Set as soon as the accept request is sent, not when it succeeds, so onDismiss leaves
            // the activity open even if the call later fails.
            private var accepted: Boolean = false

            override fun onPositive(dialog: DialogFragment) {
                UsageEvent.create(UsageEvent.EventAction.accept_contributor_invite, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid).set(UsageEvent.CommonEventData.magazine_id, invite.magazineTarget).submit()
                // The request runs on an IO thread and its callbacks on the main thread. The
                // subscriber is empty because all handling happens in doOnCompleted and doOnError.
                FlipboardManager.instance.flapClient.client.acceptInviteToContribute(invite.magazineTarget, invite.inviteToken)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnCompleted {
                            val instance = FlipboardManager.instance
                            // On a first launch, accepting an invite completes first launch and
                            // syncs the user before state is saved.
                            if (instance.isFirstLaunch) {
                                instance.completeFirstLaunch()
                                instance.currentUser.sync()
                            }
                            instance.currentUser.saveState()

                            // Without content items, refresh the section first and show the success dialog once it has loaded
                            if (section.items.asSequence().filter { !it.isSectionCover }.none()) {
                                // The observer is registered before the refresh starts, so the end
                                // message cannot be missed. It unregisters itself on that first
                                // end message, so the success dialog appears only once.
                                section.addObserver(object : Observer<Section, Section.UpdateMessage, Any> {
                                    override fun onEvent(observable: Section, message: Section.UpdateMessage, arg: Any?) {
                                        if (message.isEndMessage()) {
                                            observable.removeObserver(this)
                                            FlipboardManager.instance.runOnUiThread {
                                                showAcceptInviteSuccess(activity, invite)
                                            }
                                        }
                                    }
                                })
                                FeedUpdater.refreshSectionWithMap(section, true)
                            } else {
                                showAcceptInviteSuccess(activity, invite)
                            }
                        }
                        .doOnError {
                            // Every error gets the same generic alert, and the error itself is not
                            // shown.
                            val message = activity.getString(R.string.accept_invite_alert_message)
                            val errorDialog = createDialog(R.string.accept_invite_alert_title, message).apply {
                                setPositiveText(R.string.ok_button)
                            }
                            showDialogIfActive(activity, errorDialog)
                        }
                        .subscribe(EmptyObserver())
                accepted = true
            }

            override fun onDismiss(dialog: DialogFragment) {
                if (!accepted && !section.hasItems()) {
                    activity.finish()
                }
            }
        })
    }
    dialog.showIfAttached(activity.supportFragmentManager, INVITE_DIALOG_TAG)
}

/**
 * A titleId of 0 or less leaves the dialog without a title, which is how showAcceptInviteSuccess
 * uses it.
 */
private fun createDialog(titleId: Int, message: String): AlertDialogFragment {
    val dialog = AlertDialogFragment().apply {
        setMessage(message)
        if (titleId > 0) {
            setTitle(titleId)
        }
    }
    return dialog
}

/**
 * Skips showing when the activity is not resumed, since these dialogs are triggered from async
 * callbacks that may finish after the user has left.
 */
private fun showDialogIfActive(activity: FlipboardActivity, dialog: AlertDialogFragment) {
    if (activity.isResumed) {
        dialog.showIfAttached(activity.supportFragmentManager, INVITE_DIALOG_TAG)
    }
}

private const val INVITE_DIALOG_TAG = "accept_invite"

fun confirmRemoveSelfFromContributors(activity: FlipboardActivity, section: Section) {
    var remoteId = section.tocSection.remoteid
    // Magazine lookup uses the auth-prefixed id: "abc" becomes "auth/abc", while "auth/abc" is
    // kept as it is.
    if (!remoteId.startsWith("auth/")) {
        remoteId = "auth/$remoteId"
    }
    // Returns without a dialog when the user has no such magazine, the magazine has no target, or
    // the user is not among the section's contributors.
    val magazine = FlipboardManager.instance.currentUser.findMagazine(remoteId) ?: return
    val magazineTarget = magazine.magazineTarget ?: return
    val currentUserId = FlipboardManager.instance.currentUser.uid
    val contributor = section.contributors?.firstOrNull { commentary ->
        commentary.userid == currentUserId
    } ?: return

    val dialog = AlertDialogFragment().apply {
        setTitle(R.string.action_sheet_remove_self_from_contributors)
        val messageFormat = activity.getString(R.string.remove_self_from_contributors_alert_message_format)
        val message = String.format(messageFormat, section.displayTitle)
        setMessage(message)
        setPositiveText(R.string.remove_button)
        setNeutralText(R.string.cancel_button)
        setListener(object : DialogListenerAdapter() {
            override fun onPositive(dialog: DialogFragment) {
                FlipboardManager.instance.flapClientCore.removeContributor(magazineTarget, contributor.userid, object : FlapService.ResultCallback<Map<String, Any>> {
                    override fun onSuccess(result: Map<String, Any>?) {
                        FlipboardManager.instance.currentUser.saveState()
                        // A magazine that is still visible is refreshed in place; otherwise the
                        // screen is closed, but only while the activity is resumed.
                        if (magazine.isMagazineVisible()) {
                            FeedUpdater.refreshSectionWithMap(section, false)
                        } else if (activity.isResumed) {
                            FlipboardManager.instance.runOnUiThread {
                                activity.finish()
                            }
                        }
                    }

                    override fun onError(error: String?) {
                        // Failure shows a try-again-later toast only if the activity is still
                        // resumed.
                        if (activity.isResumed) {
                            Toaster.show(activity, activity.getString(R.string.please_try_again_later))
                        }
                    }
                })
            }
        })
    }
    dialog.showIfAttached(activity, "remove_self_from_contributors")
}
