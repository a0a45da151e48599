/*
 * Applies each incoming commentary item to the feed item stored under the same id in the given
 * map.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import rx.functions.Action1

class CommentaryApplier(private val map: android.support.v4.util.ArrayMap<*, *>?) : Action1<Any?> {

    override fun call(item: Any?) {
        val itemCommentary = item as CommentaryResult.Item
        // A null map throws here, and an id that is not in the map leaves nothing changed.
        val feedItem = map!!.get(itemCommentary.id) as FeedItem?
        if (feedItem != null) {
            feedItem.setNewCommentary(itemCommentary, true)
        }
    }
}
