/*
 * Applies each entry of a commentary result to the feed item with the same id in the map, logging
 * and skipping ids that have no item. Each entry's expiry is the request start time plus its ttl.
 * A null result or null item list is only logged, and errors are logged too.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import flipboard.model.FeedItem

internal class CommentaryCallback(private val flipboardManager: FlipboardManager,
                                 private val feedItemMap: HashMap<String, FeedItem>,
                                 private val startTime: Long) : FlapService.CommentaryCallback {
    private val callback: FlapService.CommentaryCallback? = null

    override fun onSuccess(result: CommentaryResult?) {
        callback?.onSuccess(result)

        if (result != null && result.items != null) {
            flipboardManager.logger.debug("result %s", result.items)

            for (commentaryItem in result.items) {
                val item = feedItemMap[commentaryItem.id]
                if (item == null) {
                    flipboardManager.logger.warn("Null item for %s", commentaryItem.id)
                    continue
                }
                // ttl is in seconds: for example, a startTime of 1000 ms and a ttl of 60 give an
                // expiry of 61000 ms.
                item.setActivity(commentaryItem, startTime + commentaryItem.ttl * 1000L)
            }
        } else {
            flipboardManager.logger.debug("invalid result")
        }
    }

    override fun onError(msg: String) {
        callback?.onError(msg)
        flipboardManager.logger.error("Failed to get commentary: %s", msg)
    }
}
