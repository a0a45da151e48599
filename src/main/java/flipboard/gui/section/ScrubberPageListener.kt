package flipboard.gui.section

import flipboard.flip.FlipView

/**
 * Scrubber moves jump to the page without animation.
 */
class ScrubberPageListener(private val flip: FlipView) : SectionScrubber.PositionListener {

    override fun onPositionChanged(i: Int) {
        flip.flipToItem(i, false)
    }

}
