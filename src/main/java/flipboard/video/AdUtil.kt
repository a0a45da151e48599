/*
 * Null-safe extension helpers that read media files, the click-through URL and tracking data from
 * the first creative's linear element of a VAST ad. Each returns null when any step is missing.
 */
package flipboard.video

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

private var mediaType = "mp4"

fun Vast?.mediaFiles(): List<MediaFile>? {
    return this?.Ad?.Creatives?.firstOrNull()?.Linear?.MediaFiles
}

fun List<MediaFile>?.bestMediaFile(): MediaFile? {
    if (this != null) {
        // Keeps files whose type contains "mp4" and picks the widest; if none match, the result is
        // null.
        return filter({ it.type?.contains(mediaType) == true }).maxByOrNull { it.width }
    } else {
        return null
    }
}

fun Vast?.clickThrough(): String? {
    return this?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickThrough
}

fun Vast?.trackingEvents(): List<Tracking>? {
    return this?.Ad?.Creatives?.firstOrNull()?.Linear?.TrackingEvents?.Tracking
}

fun Vast?.clickTracking(): List<String>? {
    return this?.Ad?.Creatives?.firstOrNull()?.Linear?.VideoClicks?.ClickTracking
}
