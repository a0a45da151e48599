package flipboard.ads

import flipboard.model.Linear
import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

/**
 * Reads the parts of a VAST answer the video ad views use. Only the first creative's linear ad
 * is looked at.
 */
object AdUtil {
    /** Types the platform media player can play, in order of preference. */
    private val PLAYABLE_TYPES = listOf("video/mp4", "video/3gpp", "video/webm")

    private fun linear(vast: Vast?): Linear? = vast?.Ad?.Creatives?.firstOrNull()?.Linear

    @JvmStatic
    fun getMediaFiles(vast: Vast?): List<MediaFile>? = linear(vast)?.MediaFiles

    /**
     * The first media file with a URL of the most preferred playable type; null when no file
     * can be played.
     */
    @JvmStatic
    fun selectMediaFile(mediaFiles: List<MediaFile>?): MediaFile? {
        if (mediaFiles == null) {
            return null
        }
        for (type in PLAYABLE_TYPES) {
            mediaFiles.firstOrNull { it.uri != null && type.equals(it.type, ignoreCase = true) }?.let { return it }
        }
        return null
    }

    @JvmStatic
    fun getTrackingUrls(vast: Vast?): List<Tracking>? = linear(vast)?.TrackingEvents?.Tracking

    @JvmStatic
    fun getClickTrackingUrls(vast: Vast?): List<String>? = linear(vast)?.VideoClicks?.ClickTracking

    @JvmStatic
    fun getClickUrl(vast: Vast?): String? = linear(vast)?.VideoClicks?.ClickThrough
}
