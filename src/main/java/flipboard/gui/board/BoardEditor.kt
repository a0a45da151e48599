/*
 * Drives board editing from the UI: an action sheet offers editing the title, description or
 * sources and deleting the board, a bottom sheet offers customizing, and a separate sheet hides a
 * franchise item. Each server call is made through the flap client as an Rx Observable that is
 * subscribed on the IO scheduler and observed on the main thread, so its doOnNext and doOnError
 * callbacks update dialogs, banners and the current user's event bus. Editing runs from
 * showBoardOptionsDialog to editTitleOrDescription, which fetches the board and then calls
 * saveBoardTitleAndDescription with one field changed and the other copied from the fetch.
 * Deleting runs from confirmDeleteBoard to deleteBoard, which is handed the progress dialog its
 * caller already showed. Progress dialogs are dismissed in doOnTerminate, and only while the
 * activity is still active.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.support.v4.content.ContextCompat
import android.text.InputType
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.rengwuxian.materialedittext.validation.RegexpValidator
import rx.Observable
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.CustomAlertDialog.AlertDialogBuilder
import flipboard.gui.Toaster
import flipboard.gui.board.SectionMagazineActions.showDeleteError
import flipboard.gui.board.SectionMagazineActions.trackSectionEdit
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.EditTextDialog
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.io.FavoritesManager
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.model.TocSection
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.Formatter
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BottomActionSheet
import flipboard.util.bindToActivity

object BoardEditor {

    /**
     * Saves updated values to title and description.
     */
    @JvmStatic fun saveBoardTitleAndDescription(activity: FlipboardActivity, section: Section, tocSection: TocSection, title: String?,
                                        description: String?, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val progress = ProgressDialogFragment()
        progress.setMessage(R.string.editing_magazine_progress_text)
        // Cancelling the progress dialog only dismisses it; the update request keeps running and
        // its callbacks still fire.
        progress.setListener(object : DialogListenerAdapter() {
            override fun onCancel(dialog: DialogFragment) {
                dialog.dismiss()
            }
        })
        // Both title and description are always sent, one of them unchanged from the fetched
        // board, together with the version of the board that editTitleOrDescription fetched. The
        // last argument to trackSectionEdit is 1 on success and 0 in doOnError.
        FlipboardManager.instance.flapClient.client.updateBoardTitleAndDescription(tocSection.boardId, title, description, tocSection.version)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    trackSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 1)
                    // Posting BOARDS_CHANGED on the current user's event bus notifies its
                    // subscribers that this section's title or description changed.
                    FlipboardManager.instance.currentUser.eventBus.post(User.SectionEvent(User.UserEventType.BOARDS_CHANGED, FlipboardManager.instance.currentUser, section))
                    activity.getStatusBanner().showSuccess(activity.getString(R.string.done_button))
                    // The section is refreshed only after the server has answered, so the
                    // refreshed feed carries the new values.
                    FeedUpdater.refreshSectionAuto(section, true)
                }
                .doOnError { throwable ->
                    trackSectionEdit(section, UsageEvent.EventDataType.edit_title_description, navMethod, navFrom, 0)
                    activity.getStatusBanner().showFailure(activity.getString(R.string.edit_magazine_error_message))
                }
                .doOnTerminate(rx.functions.Action0 { if (activity.isActive()) progress.dismiss() })
                .subscribe(EmptyObserver())
    }

    /**
     * Sends the server delete for boardId. The progress dialog comes from confirmDeleteBoard,
     * which showed it, and is dismissed here when the request terminates.
     */
    @JvmStatic fun deleteBoard(boardId: String, activity: FlipboardActivity, section: Section, progress: ProgressDialogFragment) {
        val observable = FlipboardManager.instance.flapClient.client.deleteBoard(boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    if (response.success) {
                        // Only a response with success set removes the board for listeners; a
                        // response without success shows the same error as a failed request.
                        FlipboardManager.instance.currentUser.eventBus.post(User.SectionEvent(User.UserEventType.BOARD_REMOVED, FlipboardManager.instance.currentUser, section))
                    } else {
                        showDeleteError(activity)
                    }
                }
                .doOnError { throwable -> showDeleteError(activity) }
                .doOnTerminate(rx.functions.Action0 { if (activity.isActive()) progress.dismiss() })
        // Subscribing here starts the chain built above; the observable is not returned, so
        // callers cannot observe the outcome.
        observable.subscribe(ErrorLoggingSubscriber())
    }

    /**
     * Adds four actions in this order: edit title, edit description, edit sources and delete. Each
     * passes navMethod and navFrom on for usage tracking.
     */
    @JvmStatic fun showBoardOptionsDialog(flipboardActivity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val dialog = BottomActionSheet.create(flipboardActivity)
        dialog.addActionWithDefaults(flipboardActivity.getString(R.string.magazine_editing_edit_title)) {
            editTitleOrDescription(flipboardActivity, section, true, navMethod, navFrom)
        }
        val edit = flipboardActivity.getString(R.string.magazine_editing_edit_description)
        dialog.addActionWithDefaults(edit) { editTitleOrDescription(flipboardActivity, section, false, navMethod, navFrom) }
        dialog.addActionWithDefaults(flipboardActivity.getString(R.string.action_sheet_edit_sources)) {
            ContentGuide.showContentGuide(flipboardActivity, section, navMethod, navFrom)
        }
        // The subtitle of the delete action names the section through the format string, and its
        // gray text sets it apart from the other actions.
        val subtitle = Formatter.format(flipboardActivity.getString(R.string.action_sheet_delete_subtitle_format), section.title)
        val title = flipboardActivity.getString(R.string.action_sheet_delete_section)
        dialog.addActionWithDefaults(title,
                subtitle,
                textColor = ContextCompat.getColor(flipboardActivity, R.color.gray_medium)) { confirmDeleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom) }
        dialog.show()
        // Edit usage is submitted with the section's current subsections when the sheet opens, not
        // when an action is chosen.
        ContentGuide.submitMagazineEdit(navMethod, navFrom, section.tocSection.subsections)
    }

    /**
     * Nothing is removed until the positive button of the alert is tapped.
     */
    @JvmStatic fun confirmDeleteBoard(section: Section, activity: FlipboardActivity, boardId: String, navMethod: UsageEvent.MethodEventData,
                              navFrom: String) {
        val dialog = AlertDialogFragment()
        dialog.setTitle(activity.getString(R.string.delete_section_alert_title))
        dialog.setMessage(Formatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
        dialog.setPositiveText(R.string.delete_button)
        dialog.setNegativeText(R.string.cancel_button)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onPositive(dialogFragment: DialogFragment) {
                super.onPositive(dialogFragment)
                // This progress dialog is passed on to deleteBoard, whose doOnTerminate dismisses
                // it once the server delete ends.
                val progress = ProgressDialogFragment()
                progress.setMessage(R.string.loading)
                progress.showIfAttached(activity, "delete_board_loading")
                // The section is removed locally first when the repository holds it, and the
                // server delete runs only after that succeeds; if the local removal fails,
                // deleteBoard is never called.
                if (FavoritesManager.containsSection(section)) {
                    FavoritesManager.removeFavorites(listOf(section), "profile")
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .bindToActivity(activity)
                            .doOnError { throwable ->
                                trackSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 0)
                                // On this path deleteBoard is not called, so the progress dialog
                                // shown above is dismissed here.
                                if (activity.isActive()) progress.dismiss()
                                showDeleteError(activity)
                            }
                            .doOnNext { result ->
                                trackSectionEdit(section, UsageEvent.EventDataType.delete, navMethod, navFrom, 1)
                                // The delete is tracked as successful (1) once the local removal
                                // emits, before the server delete has answered.
                                deleteBoard(boardId, activity, section, progress)
                            }
                            .subscribe(EmptyObserver())
                } else {
                    // A section not held by FavoritesManager goes straight to the server delete,
                    // and trackSectionEdit is not called on this path.
                    deleteBoard(boardId, activity, section, progress)
                }
            }
        })
        dialog.showIfAttached(activity, "delete_board")
    }

    /**
     * Loads the board and displays a dialog letting the user edit either its title or its description,
     * according to the value of [isTitle].
     */
    @JvmStatic fun editTitleOrDescription(flipboardActivity: FlipboardActivity, section: Section, isTitle: Boolean, navMethod: UsageEvent.MethodEventData,
                                  navFrom: String) {
        // The loading dialog covers only the board fetch. doOnTerminate closes it whether the
        // fetch succeeds or fails, while the edit dialog shown later stays open.
        val progress = ProgressDialogFragment()
        progress.setMessage(R.string.loading)
        progress.showIfAttached(flipboardActivity, "edit_board")
        FlipboardManager.instance.flapClient.client
                .getBoardInfo(section.boardId)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    val tocSection = response.results.first()
                    // The first board in the response is used. An empty results list makes first()
                    // throw, and Rx routes that exception to the doOnError below, which shows the
                    // failure banner.
                    val dialog = EditTextDialog()
                    if (isTitle) {
                        // Titles get word capitalisation and no suggestions, a single line, a
                        // character limit and a validator. Descriptions get sentence
                        // capitalisation and a line limit, and have no validator.
                        dialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or InputType.TYPE_TEXT_FLAG_CAP_WORDS)
                        dialog.setSingleLine()
                        dialog.limitCharacters()
                        dialog.setText(tocSection.title)
                        // isValid is overridden, so the length and emptiness check below decides
                        // validity and not a pattern.
                        dialog.addTextValidator(object : RegexpValidator("", "") {
                            // A title must not be empty and must stay below 140 characters.
                            override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                                return !isEmpty && text.length < 140
                            }
                        })
                    } else {
                        dialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
                        dialog.limitLines()
                        dialog.setText(tocSection.description)
                    }
                    // If the activity is no longer active when the fetch returns, the edit dialog
                    // is never shown and the fetched board is dropped.
                    if (flipboardActivity.isActive()) {
                        dialog.setTitle(if (isTitle) R.string.edit_magazine_title else R.string.magazine_editing_edit_description)
                        // With auto-dismiss disabled, a positive tap leaves the dialog open until
                        // onPositive dismisses it, so invalid input is answered with a shake
                        // instead of a close.
                        dialog.disableAutoDismiss()
                        dialog.setPositiveText(R.string.ok_button)
                        dialog.setNegativeText(R.string.cancel_button)
                        dialog.setListener(object : DialogListenerAdapter() {
                            override fun onNegative() {
                                ScreenUtil.hideKeyboard(flipboardActivity)
                            }

                            override fun onNeutral(dialogFragment: DialogFragment) {
                                dialogFragment.dismiss()
                            }

                            override fun onPositive(dialogFragment: DialogFragment) {
                                // tocSection from the fetch supplies the untouched field. For
                                // example, changing the title to "Trips" saves "Trips" together
                                // with the description that was fetched.
                                val text = dialog.getEditText()
                                if (text != null) {
                                    if (text.validate()) {
                                        if (isTitle) {
                                            saveBoardTitleAndDescription(flipboardActivity, section, tocSection, text.getText().toString(), tocSection.description,
                                                    navMethod, navFrom)
                                        } else {
                                            saveBoardTitleAndDescription(flipboardActivity, section, tocSection, tocSection.title, text.getText().toString(),
                                                    navMethod, navFrom)
                                        }
                                        dialogFragment.dismiss()
                                    } else {
                                        ScreenUtil.shake(text).start()
                                    }
                                }
                            }
                        })
                        dialog.showIfAttached(flipboardActivity, "edit_dialog")
                    }
                }
                .doOnError { throwable -> flipboardActivity.getStatusBanner().showFailure(flipboardActivity.getString(R.string.edit_magazine_error_message)) }
                .doOnTerminate(rx.functions.Action0 { if (flipboardActivity.isActive()) progress.dismiss() })
                .subscribe(EmptyObserver())
    }

    /**
     * Shows the customize sheet with a no-op dismiss callback.
     */
    @JvmStatic fun showBoardOptions(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        showBoardOptionsSheet(activity, section, navMethod, navFrom) {}
    }

    @JvmStatic fun showBoardOptionsSheet(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String,
                                 onSheetDismissedCallback: () -> Unit) {
        activity.bottomSheet.c()
        val bottomSheetLayout = activity.bottomSheet
        val sheet = TopicCustomizeView(section, activity, bottomSheetLayout, navMethod, navFrom, onSheetDismissedCallback)
        val toolbarButton = sheet.doneButton
        // The peek translation is two thirds of the layout height; a height of 1200 px gives 800
        // px.
        activity.bottomSheet.setPeekSheetTranslation(activity.bottomSheet.height * 2f / 3f)
        activity.bottomSheet.a(sheet.contentView, object : com.flipboard.bottomsheet.a_2() {
            override fun a(translation: Float, maxTranslation: Float, parent: BottomSheetLayout, view: View) {
                // The done button tracks the sheet's top edge as it moves. A translation of 800
                // and a button height of 48 place the button at y 752, just above the sheet.
                toolbarButton.setY(translation - toolbarButton.height)
            }
        })
        ContentGuide.submitMagazineEdit(navMethod, navFrom, section.tocSection.subsections)
    }

    /**
     * Hiding takes two taps: the action sheet offers the hide action, and the server call is made
     * only from the alert's OK button, while its undo action sends nothing.
     */
    @JvmStatic fun confirmHideFranchise(activity: FlipboardActivity,
                                section: Section,
                                item: FeedItem,
                                featureSectionLink: FeedSectionLink, franchiseTitle: String) {
        val dialog = BottomActionSheet.create(activity)
        val hideActionTitle = Formatter.format(activity.resources.getString(R.string.hide_franchise_title_format),
                franchiseTitle)
        dialog.addActionWithDefaults(hideActionTitle) {
            val title = activity.resources.getString(R.string.franchise_hidden_success_title)
            val description = Formatter.format(activity.resources.getString(R.string.franchise_hidden_success_subtitle_format),
                    franchiseTitle, section.title
            )

            val alert = AlertDialogBuilder.create(activity, title, description)
            alert.setPrimaryAction(R.string.ok_button) {
                // The board is fetched only to read its version, and flatMap then sends the
                // exclusion for featureSectionLink.remoteid. The item is hidden for the current
                // user only after that update emits.
                FlipboardManager.instance.flapClient.client.getBoardInfo(section.boardId)
                        .subscribeOnIo()
                        .flatMap(rx.functions.Func1 { response: BoardsResponse ->
                            val tocSection = response.results.firstOrNull()
                            // If the board list is empty, the version sent falls back to 0 instead
                            // of failing.
                            FlipboardManager.instance.flapClient.client.updateBoardAddExclusion(section.boardId, featureSectionLink.remoteid, tocSection?.version ?: 0)
                        })
                        .observeOnMainThread()
                        .doOnNext { result -> FlipboardManager.instance.currentUser.hideItem(item) }
                        .doOnError { throwable ->
                            val toaster = Toaster(activity)
                            toaster.showFailure(activity.getString(R.string.compose_url_shorten_error))
                        }
                        .subscribe(EmptyObserver())
            }
            alert.setSecondaryAction(R.string.undo_button)
            alert.show()
        }
        // Only the action sheet is shown here; the alert appears after the hide action is tapped.
        dialog.show()
    }
}
