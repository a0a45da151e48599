/*
 * Defines a closed set of board header kinds, each holding a mutable integer value and a fixed
 * label from toString; only the section kind also carries a section, an optional view and a
 * back-press listener.
 */
package flipboard.gui.board

import flipboard.activities.FlipboardActivity
import flipboard.gui.section.SectionView
import flipboard.service.Section

sealed class BoardHeaderType(var value: Int) {

    class CreatorHeaderType(value: Int) : BoardHeaderType(value) {
        override fun toString(): String {
            return "CREATOR"
        }
    }

    class ProfileHeaderType(value: Int) : BoardHeaderType(value) {
        override fun toString(): String {
            return "PROFILE"
        }
    }

    class SectionHeaderType(value: Int, val section: Section) : BoardHeaderType(value) {
        var sectionView: SectionView? = null
        var listener: FlipboardActivity.OnBackPressedListener? = null

        override fun toString(): String {
            // The label joins the section's display title and its table-of-contents remote id with
            // " : ".
            return section.displayTitle + " : " + section.tocSection.remoteid
        }
    }
}
