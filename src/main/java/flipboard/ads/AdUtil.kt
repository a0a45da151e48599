/*
 * Static facade over the flipboard.video extension functions: @JvmStatic lets Java call
 * AdUtil.getMediaFiles(vast) directly. Every method only forwards its nullable argument to the
 * matching extension, so the result for a null Vast or list is whatever that extension returns.
 */
package flipboard.ads

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast
import flipboard.video.bestMediaFile
import flipboard.video.clickThrough
import flipboard.video.clickTracking
import flipboard.video.mediaFiles
import flipboard.video.trackingEvents

/**
 * The VAST reads of flipboard.video (first creative's linear ad only) under the names the video
 * ad views call, for Java and Kotlin alike.
 */
object AdUtil {
    @JvmStatic
    fun getMediaFiles(vast: Vast?): List<MediaFile>? = vast.mediaFiles()

    /** The widest mp4 media file; null when there is none. */
    @JvmStatic
    fun selectMediaFile(mediaFiles: List<MediaFile>?): MediaFile? = mediaFiles.bestMediaFile()

    @JvmStatic
    fun getTrackingUrls(vast: Vast?): List<Tracking>? = vast.trackingEvents()

    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? = vast.clickTracking()

    @JvmStatic
    fun getClickUrl(vast: Vast?): String? = vast.clickThrough()
}
