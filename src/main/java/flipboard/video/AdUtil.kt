package flipboard.video

import flipboard.model.MediaFile
import flipboard.model.Tracking
import flipboard.model.Vast

private var mediaType = "mp4"

/**
 * Reads only the first creative; any missing step gives null.
 */
fun Vast?.mediaFiles(): List<MediaFile>? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.mediaFiles
}

fun List<MediaFile>?.bestMediaFile(): MediaFile? {
    if (this != null) {
        // Keeps files whose type contains mediaType and returns the widest; null when none match.
        return filter({ it.type?.contains(mediaType) == true }).maxBy { it.width }
    } else {
        return null
    }
}

fun Vast?.clickThrough(): String? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickThrough
}

fun Vast?.trackingEvents(): List<Tracking>? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.trackingEvents?.tracking
}

fun Vast?.clickTracking(): List<String>? {
    return this?.ad?.creatives?.firstOrNull()?.linear?.videoClicks?.clickTracking
}
