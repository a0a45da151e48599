/*
 * Section and magazine actions, plus the usage events that record them. The menu builders
 * (addMagazineActions, editMagazine, showCreateMagazineOptions) add actions to a
 * BottomActionSheet. Home changes run through runSectionRequest, and magazine edits through
 * updateMagazine. Both run the request on an IO thread, handle the result on the main thread,
 * report an edit event with success 1 or 0, and toast on failure. Creation events come from
 * createEvent, which the trackSection* and trackVisibility* methods complete. The current user
 * comes from FlipboardManager, and a Magazine object is changed only after the server accepts an
 * update.
 */
package flipboard.gui.board

import android.support.v4.app.DialogFragment
import android.text.InputType
import com.rengwuxian.materialedittext.validation.RegexpValidator
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.create_magazine.CreateCustomMagazineActivity
import flipboard.gui.Toaster
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.gui.dialog.EditTextDialog
import flipboard.io.FavoritesManager
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.model.flapresponse.FlipboardBaseResponse
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import flipboard.service.Section
import flipboard.service.ServiceStateException
import flipboard.service.User
import flipboard.toolbox.Formatter
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.AccountLoginPrompt
import flipboard.util.BottomActionSheet
import flipboard.util.ShareHelper
import rx.Observable

/**
 * What the user does to a section or magazine from its menus (add to or remove from home, edit,
 * delete, create), and the usage events those actions report. Each event carries success 1 when
 * the change went through and 0 when it failed.
 */
object SectionMagazineActions {

    /**
     * Runs a change of the user's home sections (adding or removing [section]) and reports it as
     * an edit of kind [type]. A failure is shown to the user: a full home screen when the server
     * refuses a section for that reason, otherwise a request to try again later.
     */
    @JvmStatic
    fun runSectionRequest(request: Observable<List<Section>>, activity: FlipboardActivity, section: Section,
                          type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The request runs on an IO thread. Its result is handled on the main thread so the toast
        // can be shown.
        request.subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : ErrorLoggingSubscriber<List<Section>>() {
                    override fun onNext(sections: List<Section>) {
                        trackSectionEdit(section, type, navMethod, navFrom, 1)
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        trackSectionEdit(section, type, navMethod, navFrom, 0)
                        // Only a ServiceStateException gets the home-is-full message; every other
                        // error gets the try-again message.
                        val message = if (e is ServiceStateException) R.string.home_maximum_number_error_message else R.string.please_try_again_later
                        Toaster.showFailToast(activity, activity.getString(message))
                    }
                })
    }

    /**
     * Shows a fail toast and reports no event.
     */
    @JvmStatic
    fun showDeleteError(activity: FlipboardActivity) {
        Toaster.showFailToast(activity, activity.getString(R.string.delete_section_error_message))
    }

    /**
     * An edit of [section] of kind [type] (added to or removed from home, sources, title,
     * deleted...), made from [navMethod]; [success] is 1 or 0.
     */
    @JvmStatic
    fun trackSectionEdit(section: Section, type: UsageEvent.EventDataType, navMethod: UsageEvent.MethodEventData, navFrom: String, success: Int) {
        // Category section, action edit; the type and method say which change was made and from
        // where.
        UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit, section)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.method, navMethod)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
                .set(UsageEvent.CommonEventData.success, success)
                .submit()
    }

    /**
     * A section of kind [type] (for example "bag_feed", a board) was created as [tocSection].
     */
    @JvmStatic
    fun trackSectionEvent(type: String, success: Int, navFrom: String?, tocSection: TocSection) {
        // Uses action create. The new section's remoteid is recorded as section_id.
        createEvent(UsageEvent.EventCategory.section, type, success, navFrom)
                .set(UsageEvent.CommonEventData.section_id, tocSection.remoteid)
                .submit()
    }

    /**
     * Creating a section of kind [type] failed.
     */
    @JvmStatic
    fun trackSectionError(type: String, navFrom: String?) {
        // Reported with success 0 and no section id, since no section exists.
        createEvent(UsageEvent.EventCategory.section, type, 0, navFrom).submit()
    }

    /**
     * Creating a magazine of the given [visibility] failed.
     */
    @JvmStatic
    fun trackVisibilityEvent(visibility: MagazineVisibility, navFrom: String?) {
        // Always reported with success 0. The type is private_mag or public_mag, from
        // visibilityType.
        createEvent(UsageEvent.EventCategory.magazine, visibilityType(visibility), 0, navFrom).submit()
    }

    /**
     * A magazine of the given [visibility] was created: [magazineId] and [magazineName] are its id
     * and title.
     */
    @JvmStatic
    fun trackVisibilityResult(visibility: MagazineVisibility, success: Int, navFrom: String?, magazineId: String?, magazineName: String?) {
        createEvent(UsageEvent.EventCategory.magazine, visibilityType(visibility), success, navFrom)
                .set(UsageEvent.CommonEventData.magazine_id, magazineId)
                .set(UsageEvent.CommonEventData.magazine_name, magazineName)
                .submit()
    }

    /**
     * Adds the actions on [section] to [actionSheet]: add to or remove from home, and for the
     * user's own boards and magazines their editing (a board's topics and its title, description,
     * sources and delete; a magazine's title, description, privacy and delete).
     */
    @JvmStatic
    fun addMagazineActions(actionSheet: BottomActionSheet, activity: FlipboardActivity, section: Section,
                           navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Exactly one of add and remove is offered, decided by whether the section is already in
        // the favourites.
        if (FavoritesManager.containsSection(section)) {
            actionSheet.addActionFromResources(R.string.action_sheet_remove_from_home) {
                runSectionRequest(FavoritesManager.removeFavorites(listOf(section), navFrom), activity, section,
                        UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
            }
        } else {
            actionSheet.addActionFromResources(R.string.action_sheet_add_to_home) {
                // Users without an account are asked to make one instead.
                if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
                    AccountLoginPrompt.showPrompt(activity, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines, navFrom)
                } else {
                    runSectionRequest(FavoritesManager.addFavorite(section, navFrom), activity, section,
                            UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
                }
            }
        }
        // A section with a boardId always takes the board branch, so it never gets the magazine
        // edit action. A magazine the user does not own gets no edit action at all.
        if (section.boardId != null) {
            actionSheet.addActionFromResources(R.string.magazine_menu_personalize) {
                BoardEditor.showBoardOptions(activity, section, navMethod, navFrom)
            }
            actionSheet.addActionFromResources(R.string.edit_magazine_title) {
                BoardEditor.showBoardOptionsDialog(activity, section, navMethod, navFrom)
            }
        } else if (findOwnMagazine(section) != null) {
            actionSheet.addActionFromResources(R.string.edit_magazine_title) {
                editMagazine(activity, section, navMethod, navFrom)
            }
        }
    }

    /**
     * Edits the magazine [section] shows, when it is one of the user's own magazines.
     */
    @JvmStatic
    fun editMagazine(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val magazine = findOwnMagazine(section)
        // Does nothing when the section shows no magazine of the user's own.
        if (magazine != null) {
            editMagazine(activity, section, magazine, navMethod, navFrom)
        }
    }

    /**
     * The edit actions for the user's [magazine]: its title, its description, private or public,
     * and delete. Each change is sent with the magazine's other values as they are.
     */
    @JvmStatic
    fun editMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val sheet = BottomActionSheet.create(activity)
        sheet.addActionFromResources(R.string.magazine_editing_edit_title) {
            editMagazineText(activity, section, magazine, true, navMethod, navFrom)
        }
        sheet.addActionFromResources(R.string.magazine_editing_edit_description) {
            editMagazineText(activity, section, magazine, false, navMethod, navFrom)
        }
        // A magazine whose visibility is anything other than privateMagazine, null included, is
        // offered "make private".
        val isPrivate = magazine.magazineVisibility == MagazineVisibility.privateMagazine
        sheet.addActionFromResources(if (isPrivate) R.string.make_magazine_public_label else R.string.make_magazine_private_label) {
            val visibility = if (isPrivate) MagazineVisibility.publicMagazine else MagazineVisibility.privateMagazine
            // The current title and description are sent unchanged, so only the visibility
            // changes.
            updateMagazine(activity, section, magazine, visibility, magazine.title, magazine.description,
                    UsageEvent.EventDataType.edit_privacy, navMethod, navFrom)
        }
        sheet.addActionFromResources(R.string.action_sheet_delete_section) {
            confirmDeleteSection(activity, section, navMethod, navFrom)
        }
        sheet.show()
    }

    /**
     * Asks before deleting the user's magazine [section]; the delete itself (and its failure
     * message) is [ShareHelper.deleteMagazine].
     */
    @JvmStatic
    fun confirmDeleteSection(activity: FlipboardActivity, section: Section, navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // Without a magazineTarget no dialog is shown.
        val magazineTarget = section.meta.magazineTarget ?: return
        val dialog = AlertDialogFragment()
        dialog.setTitle(activity.getString(R.string.delete_section_alert_title))
        dialog.setMessage(Formatter.format(activity.getString(R.string.delete_section_alert_message_format), section.title))
        dialog.setPositiveText(R.string.delete_button)
        dialog.setNegativeText(R.string.cancel_button)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onPositive(fragment: DialogFragment) {
                // The delete event is submitted as soon as the user confirms, with no success
                // field, whatever the delete's outcome.
                UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.edit, section)
                        .set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.delete)
                        .set(UsageEvent.CommonEventData.method, navMethod)
                        .set(UsageEvent.CommonEventData.nav_from, navFrom)
                        .submit()
                ShareHelper.deleteMagazine(activity, magazineTarget)
            }
        })
        dialog.showIfAttached(activity, "delete_magazine")
    }

    /**
     * Lets the user pick what to make (a magazine of chosen sources, one to collect stories in, or
     * one to share with a group) and opens its creation screen; with [createSectionOnSave] the new
     * section is also added to home.
     */
    @JvmStatic
    fun showCreateMagazineOptions(activity: FlipboardActivity, createSectionOnSave: Boolean, navFrom: String) {
        val sheet = BottomActionSheet.create(activity)
        sheet.addActionFromResources(R.string.make_a_magazine_for_specific_sources_title) {
            // All three choices start the same screen with the same request code; only the Type2
            // value differs.
            CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type2.Board, createSectionOnSave, navFrom, createMagazineRequestCode)
        }
        sheet.addActionFromResources(R.string.make_a_magazine_for_collecting_title) {
            CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type2.Magazine, createSectionOnSave, navFrom, createMagazineRequestCode)
        }
        sheet.addActionFromResources(R.string.make_a_magazine_for_sharing_in_group_title) {
            CreateCustomMagazineActivity.start(activity, CreateCustomMagazineActivity.Type2.GroupMagazine, createSectionOnSave, navFrom, createMagazineRequestCode)
        }
        sheet.show()
    }

    /** The request code the creation screen is started with (the flip UI uses the same). */
    private const val createMagazineRequestCode = 2732

    /**
     * The user's own magazine that [section] shows, or null.
     */
    private fun findOwnMagazine(section: Section): Magazine? {
        val user = FlipboardManager.instance.currentUser
        // Looks the magazine up by its magazineTarget, or by the section's remoteid when there is
        // none.
        val magazine = user.findMagazine(section.meta.magazineTarget ?: section.tocSection.remoteid)
        // A magazine with no author, or one by another user, gives null.
        return if (magazine?.author?.userid == user.uid) magazine else null
    }

    /**
     * The title ([isTitle]) or description of [magazine] in an edit dialog; a title must not be
     * empty and stays within [Magazine.MAX_TITLE_CHARS].
     */
    private fun editMagazineText(activity: FlipboardActivity, section: Section, magazine: Magazine, isTitle: Boolean,
                                 navMethod: UsageEvent.MethodEventData, navFrom: String) {
        val dialog = EditTextDialog()
        if (isTitle) {
            dialog.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS)
            dialog.setSingleLine()
            dialog.limitCharacters()
            dialog.setText(magazine.title)
            // isValid is overridden, so the check rests only on emptiness and length. Any text
            // from 1 to MAX_TITLE_CHARS characters passes.
            dialog.addTextValidator(object : RegexpValidator("", "") {
                override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                    return !isEmpty && text.length <= Magazine.MAX_TITLE_CHARS
                }
            })
        } else {
            dialog.setInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
            dialog.limitLines()
            dialog.setText(magazine.description)
        }
        dialog.setTitle(if (isTitle) R.string.magazine_editing_edit_title else R.string.magazine_editing_edit_description)
        // The dialog stays open on OK until the handler below dismisses it. An invalid title
        // therefore keeps the dialog up and shakes the field.
        dialog.disableAutoDismiss()
        dialog.setPositiveText(R.string.ok_button)
        dialog.setNegativeText(R.string.cancel_button)
        dialog.setListener(object : DialogListenerAdapter() {
            override fun onNegative() {
                ScreenUtil.hideKeyboard(activity)
                dialog.dismiss()
            }

            override fun onPositive(fragment: DialogFragment) {
                // With no edit text the tap does nothing and the dialog stays open.
                val editText = dialog.getEditText() ?: return
                if (editText.validate()) {
                    val text = editText.text.toString()
                    // Only the edited field takes the new text; editing the description sends the
                    // current title as it is. A null visibility is sent as public.
                    updateMagazine(activity, section, magazine, magazine.magazineVisibility ?: MagazineVisibility.publicMagazine,
                            if (isTitle) text else magazine.title, if (isTitle) magazine.description else text,
                            UsageEvent.EventDataType.edit_title_description, navMethod, navFrom)
                    ScreenUtil.hideKeyboard(activity)
                    fragment.dismiss()
                } else {
                    ScreenUtil.shake(editText).start()
                }
            }
        })
        dialog.showIfAttached(activity, "edit_magazine")
    }

    /**
     * Sends the magazine's values (the changed one among them); on success the user's copy of the
     * magazine takes them and magazine lists are told (MAGAZINES_CHANGED).
     */
    private fun updateMagazine(activity: FlipboardActivity, section: Section, magazine: Magazine, visibility: MagazineVisibility,
                               title: String?, description: String?, type: UsageEvent.EventDataType,
                               navMethod: UsageEvent.MethodEventData, navFrom: String) {
        // The user is read when the request is made; it is the same user whose event bus is posted
        // to later.
        val user = FlipboardManager.instance.currentUser
        FlipboardManager.instance.flapClient.client
                .updateMagazine(magazine.magazineTarget, visibility.key, title, description, magazine.magazineContributorsCanInviteOthers)
                .subscribeOnIo()
                .observeOnMainThread()
                .subscribe(object : ErrorLoggingSubscriber<FlipboardBaseResponse>() {
                    override fun onNext(response: FlipboardBaseResponse) {
                        // A response with success false goes through onError. It is then tracked
                        // with 0 and toasted like a network error, and the magazine is left
                        // unchanged.
                        if (!response.success) {
                            onError(IllegalStateException("editMagazine failed: ${response.errormessage}"))
                            return
                        }
                        // The local Magazine takes the sent values only after the server accepted
                        // them, before listeners are told.
                        magazine.magazineVisibility = visibility
                        magazine.title = title
                        magazine.description = description
                        user.eventBus.post(User.UserEventData(User.UserEventType.MAGAZINES_CHANGED, user, null))
                        trackSectionEdit(section, type, navMethod, navFrom, 1)
                        Toaster.showCheckToast(activity, activity.getString(R.string.magazine_editing_updated_item_toast))
                    }

                    override fun onError(e: Throwable) {
                        super.onError(e)
                        trackSectionEdit(section, type, navMethod, navFrom, 0)
                        Toaster.showFailToast(activity, activity.getString(R.string.edit_magazine_error_message))
                    }
                })
    }

    /**
     * Always action create. The callers add their own fields and call submit. type takes either a
     * string or an EventDataType.
     */
    private fun createEvent(category: UsageEvent.EventCategory, type: Any, success: Int, navFrom: String?): UsageEvent {
        return UsageEvent.create(UsageEvent.EventAction.create, category)
                .set(UsageEvent.CommonEventData.type, type)
                .set(UsageEvent.CommonEventData.success, success)
                .set(UsageEvent.CommonEventData.nav_from, navFrom)
    }

    /**
     * Every visibility other than privateMagazine is reported as public_mag.
     */
    private fun visibilityType(visibility: MagazineVisibility): UsageEvent.EventDataType {
        return if (visibility == MagazineVisibility.privateMagazine) UsageEvent.EventDataType.private_mag else UsageEvent.EventDataType.public_mag
    }
}
