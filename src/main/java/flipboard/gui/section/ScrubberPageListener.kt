/*
 * Scrubber position listener that moves the given flip view straight to the chosen page, without
 * animation.
 */
package flipboard.gui.section

import flipboard.flip.FlipView

class ScrubberPageListener(private val flip: FlipView) : SectionScrubber.PositionListener {

    override fun onPositionChanged(position: Int) {
        flip.flipToItem(position, false)
    }

}
