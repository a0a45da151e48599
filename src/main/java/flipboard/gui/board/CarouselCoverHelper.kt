/*
 * Builds the cover view and the popup menu for a favourite section's page in the home carousel.
 * createCarouselCover inflates a SectionCover without attaching it to the FlipView, so the caller
 * adds it. It fills the cover from the section and makes a tap on it flip the FlipView forward.
 * showCoverMenu builds a PopupMenuHelper on the anchor and lets SectionOptionsMenu add the shared
 * section options under the nav-from "home_carousel". It adds a board-only entry last, then shows
 * the menu.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.PopupMenuHelper
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.adapter.SectionOptionsMenu
import flipboard.gui.section.cover.SectionCover
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent

/**
 * The cover page a favourite section opens with in the home carousel (its FAVORITE_COVER page
 * group), and the options menu of that cover.
 */
object CarouselCoverHelper {

    /**
     * The section's cover ([SectionCover], showing the section's cover item); a tap on it flips
     * [flipView] on to the section's first page of items, reported like a horizontal page change.
     */
    @JvmStatic
    fun createCarouselCover(activity: FlipboardActivity, flipView: FlipView, section: Section,
                            hiddenItemIds: MutableSet<String>, onClickListener: View.OnClickListener,
                            onHorizontalPageChange: () -> Unit, sectionViewUsageTracker: SectionViewTracker?,
                            navFrom: String): View {
        val cover = LayoutInflater.from(activity).inflate(R.layout.section_cover, flipView, false) as SectionCover
        cover.setItem(section)
        cover.setOnClickListener {
            // The tap acts only while the cover (page 0) is showing and a second page exists. A
            // null adapter counts as 0 pages, so with 0 or 1 pages the tap does nothing.
            if (flipView.currentItem == 0 && (flipView.adapter?.count ?: 0) > 1) {
                flipView.flipToItem(1, true)
                // Reported only when the flip was actually started.
                onHorizontalPageChange()
            }
        }
        return cover
    }

    /**
     * The cover's options as a popup at [anchor]: add to or remove from home, delete where the
     * user may, and for a board its topics.
     */
    @JvmStatic
    fun showCoverMenu(activity: FlipboardActivity, anchor: View, section: Section, navMethod: UsageEvent.MethodEventData) {
        val menu = PopupMenuHelper(activity, anchor)
        SectionOptionsMenu.showSectionOptions(menu, activity, section, navMethod, "home_carousel")
        // Only sections with a boardId get this entry, after the shared options, so it is last in
        // the menu.
        if (section.boardId != null) {
            menu.addActionItem(R.string.magazine_menu_personalize) {
                BoardEditor.showBoardOptions(activity, section, navMethod, "home_carousel")
            }
        }
        menu.popupMenu.show()
    }
}
