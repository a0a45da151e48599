package flipboard.util

/**
 * Process-wide mutable settings; every Facebook request shares lastRequestTime.
 */
object AdConfig {
    /**
     * minimum time between facebook native ad requests in milliseconds
     */
    var minRequestInterval: Long = 10000

    /**
     * time of previous facebook ad request
     */
    var lastRequestTime: Long = 0

    /**
     * DFP asset id used when none of the ad's own assets are valid
     */
    var adSize = "300x600"
}
