package flipboard.gui.section

import flipboard.util.FlipLog

/**
 * Also used as the look-ahead depth in findBestTemplate, so changing it changes template choice.
 */
var logLevel: Int = 1
    private set

// template logging
val templateLogger = FlipLog.getLogger("templates").also {
    logLevel = 1
}
