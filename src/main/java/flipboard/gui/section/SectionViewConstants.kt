@file:JvmName("SectionViewConstants")

package flipboard.gui.section

import flipboard.flip.FlipMath
import flipboard.util.FlipLog

/**
 * Shared logger for the section view fragment.
 */
val viewFragmentLog = FlipLog.getLogger("section_view_fragment")

var sectionRequestCode = 20034
    private set

var scrollRatio: Double = 0.9
    private set

/**
 * How far the pull-to-refresh header (or load-more footer) page must be flipped, as a page angle
 * in radians like FlipView's PageDragListener reports, before letting go refreshes (or loads more):
 * a quarter of the way over.
 */
fun pullThreshold(): Float = FlipMath.MAX_ANGLE / 4
