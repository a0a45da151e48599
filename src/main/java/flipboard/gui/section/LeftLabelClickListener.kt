/*
 * Click handler that flips the given flip view back to its first page, with animation.
 */
package flipboard.gui.section

import android.view.View
import flipboard.flip.FlipView

internal class LeftLabelClickListener (private val flip: FlipView) : View.OnClickListener {

    override fun onClick(view: View) {
        flip.flipToItem(0, true)
    }
}
