/*
 * A clickable text span that, when tapped, dismisses its bottom action sheet and then opens board
 * options for the section, tagged as personalize from the fast section switcher. When drawn, the
 * span has no underline and uses a fixed text color.
 */
package flipboard.gui.board

import android.support.v4.content.ContextCompat
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.service.Section
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.BottomActionSheet

class FastSwitcherSpan : ClickableSpan {
    private val activity: FlipboardActivity
    private val section: Section
    private val actionSheet: BottomActionSheet
    private val textColor: Int

    /**
     * The two constructors differ only in color: this one reads gray from resources, and the other
     * uses the caller's color as given.
     */
    constructor(flipboardActivity: FlipboardActivity, section: Section,
                actionSheet: BottomActionSheet) {
        this.activity = flipboardActivity
        this.section = section
        this.actionSheet = actionSheet
        this.textColor = ContextCompat.getColor(flipboardActivity, R.color.gray)
    }

    constructor(flipboardActivity: FlipboardActivity, section: Section,
                actionSheet: BottomActionSheet, color: Int) {
        this.activity = flipboardActivity
        this.section = section
        this.actionSheet = actionSheet
        this.textColor = color
    }

    override fun onClick(widget: View) {
        actionSheet.dialog.dismiss()
        BoardEditor.showBoardOptions(activity, section, UsageEvent.MethodEventData.personalize, "fast_section_switcher")
    }

    override fun updateDrawState(textPaint: TextPaint) {
        super.updateDrawState(textPaint)
        // Default link styling from super is applied first, then the underline is removed and the
        // color is overridden.
        textPaint.isUnderlineText = false
        textPaint.color = textColor
    }
}
