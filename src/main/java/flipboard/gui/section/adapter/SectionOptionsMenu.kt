/*
 * Adds home and delete actions for a section to a PopupMenuHelper. First it adds either a
 * remove-from-home or an add-to-home item, based on whether the section is already a favorite.
 * Then, if allowed, it adds a delete item. Each item's action asks for confirmation or login where
 * needed, then hands the request to SectionMagazineActions or BoardEditor with the navigation data
 * for usage events.
 */
package flipboard.gui.section.adapter

import android.support.v4.app.DialogFragment
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.PopupMenuHelper
import flipboard.gui.board.BoardEditor
import flipboard.gui.board.SectionMagazineActions
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.DialogListenerAdapter
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.AccountLoginPrompt

object SectionOptionsMenu {


    /**
     * This overload always includes the delete item when the section qualifies.
     */
    fun showSectionOptions(presenter: PopupMenuHelper, flipboardActivity:FlipboardActivity, section:Section, navMethod:UsageEvent.MethodEventData, navFrom:String) {
        showSectionOptions(presenter, flipboardActivity, section, navMethod, navFrom, true)
    }

    fun showSectionOptions(presenter: PopupMenuHelper, flipboardActivity:FlipboardActivity, section:Section, navMethod:UsageEvent.MethodEventData, navFrom:String, includeDelete:Boolean) {
        // Exactly one of remove-from-home or add-to-home is added, never both.
        if (FavoritesManager.containsSection(section)) {
            presenter.addActionItem(flipboardActivity.getString(R.string.action_sheet_remove_from_home)) {
                val dialogFragment = AlertDialogFragment()
                with(dialogFragment) {
                    setTitle(flipboardActivity.getString(R.string.action_sheet_remove_from_home))
                    setPositiveText(R.string.remove_button)
                    setNeutralText(R.string.cancel_button)
                    listener = object : DialogListenerAdapter() {
                        override fun onPositive(dialog: DialogFragment) {
                            // The request is made only after the user confirms. Cancel does
                            // nothing.
                            val request = FavoritesManager.removeFavorites(listOf(section), "toc")
                            SectionMagazineActions.runSectionRequest(request, flipboardActivity, section, UsageEvent.EventDataType.remove_from_home, navMethod, navFrom)
                        }
                    }
                    showIfAttached(flipboardActivity, "remove_from_home")
                }
            }
        } else {
            presenter.addActionItem(R.string.action_sheet_add_to_home) {
                // Users without a Flipboard account get a create-account prompt instead, and
                // nothing is added.
                if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
                    AccountLoginPrompt.showPrompt(flipboardActivity, R.string.create_account_prompt_title, R.string.create_account_prompt_smart_magazines, "toc")
                } else {
                    SectionMagazineActions.runSectionRequest(FavoritesManager.addFavorite(section, "toc"), flipboardActivity, section, UsageEvent.EventDataType.add_to_home, navMethod, navFrom)
                }
            }
        }
        // Delete shows for any board, or for a magazine whose author's user id equals the current
        // user's. If the magazine is not found, the comparison is false.
        if (includeDelete && (section.isBoard() || FlipboardManager.instance.currentUser.findMagazine(section.meta.magazineTarget)?.author?.userid == FlipboardManager.instance.currentUser.uid)) {
            presenter.addActionItem(flipboardActivity.getString(R.string.action_sheet_delete_section)) {
                if (section.isBoard()) {
                    // Boards and magazines use different confirm-and-delete flows.
                    BoardEditor.confirmDeleteBoard(section, flipboardActivity, section.boardId, navMethod, navFrom)
                } else {
                    SectionMagazineActions.confirmDeleteSection(flipboardActivity, section, navMethod, navFrom)
                }
            }

        }
    }

}
