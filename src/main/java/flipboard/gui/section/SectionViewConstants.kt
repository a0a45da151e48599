@file:JvmName("SectionViewConstants")

package flipboard.gui.section

import flipboard.util.FlipLog

/**
 * Shared logger for the section view fragment.
 */
val viewFragmentLog = FlipLog.getLogger("section_view_fragment")

var sectionRequestCode = 20034
    private set

var scrollRatio: Double = 0.9
    private set
