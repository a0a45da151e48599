/*
 * Holds the carousel's initial and default page positions and the pager's named logger.
 */
package flipboard.gui.board

import flipboard.util.FlipLog

object HomeCarouselConfig {
    @JvmStatic val initialPosition = 0
    @JvmStatic val defaultPosition = 1

    @JvmStatic val pager = FlipLog.getLogger("home carousel pager")
}
