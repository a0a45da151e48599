/*
 * Holds the templates logger and findBestTemplate's look-ahead depth, which is 1.
 */
package flipboard.gui.section

import flipboard.util.FlipLog

var templateLookAheadDepth: Int = 1
    private set

// template logging
val templateLogger = FlipLog.getLogger("templates").also {
    templateLookAheadDepth = 1
}
