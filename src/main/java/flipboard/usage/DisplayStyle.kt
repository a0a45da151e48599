/*
 * Maps a feed item to the display-style label used in usage events by checking the item's kind
 * flags in a fixed order.
 */
package flipboard.usage

import flipboard.model.FeedItem
import flipboard.util.AutoPlayPolicy

// Returns a canonical description of an item's display style
fun displayStyleOf(item: FeedItem): String {
    // The first matching flag wins, so an item flagged both as a flipmag item and as an image
    // reports "magazine".
    return when {
        item.isFlipmagItem -> "magazine"
        item.isImage -> "image"
        item.isRssItem -> "rss"
        item.isVideo -> "video_${AutoPlayPolicy.getVideoTypeName(AutoPlayPolicy.getVideoType(item))}"
        else -> if (item.isAMP) "amp_webview" else "embedded_webview"
    }
}
