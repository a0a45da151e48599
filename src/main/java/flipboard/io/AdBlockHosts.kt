/*
 * Holds the host-name block list shared by the ad-blocking code, along with its logger.
 */
package flipboard.io

import flipboard.util.FlipLog

object AdBlockHosts {

    @JvmStatic
    var hosts: Set<String> = emptySet()

    @JvmStatic
    val logger = FlipLog.getLogger("adbBock")

}
