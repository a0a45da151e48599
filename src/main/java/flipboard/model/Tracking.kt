/*
 * Immutable holder of string lists keyed by playback events: start, first quartile, midpoint,
 * third quartile, complete, pause and fullscreen.
 */
package flipboard.model

import flipboard.base.BaseModel

/**
 * The parameter order differs from playback order, with thirdQuartile second and midpoint third,
 * so positional callers must follow this signature; each list is stored as given, nulls included.
 */
class Tracking(firstQuartile: List<String>?, thirdQuartile: List<String>?,
                                    midpoint: List<String>?, start: List<String>?, complete: List<String>?, pause: List<String>?, fullscreen: List<String>?) : BaseModel() {
    val firstQuartile: List<String>?
    val thirdQuartile: List<String>?
    val midpoint: List<String>?
    val start: List<String>?
    val complete: List<String>?
    val pause: List<String>?
    val fullscreen: List<String>?

    init {
        this.firstQuartile = firstQuartile
        this.thirdQuartile = thirdQuartile
        this.midpoint = midpoint
        this.start = start
        this.complete = complete
        this.pause = pause
        this.fullscreen = fullscreen
    }
}
