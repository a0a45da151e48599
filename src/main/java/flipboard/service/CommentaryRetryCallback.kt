/*
 * Applies a commentary result to the matching feed items, merging in older twitter commentary that
 * the new result lacks, and retries failed requests. On an error it posts a CommentaryRefetchTask
 * after two seconds. That task requests again with this same callback, so retryCount carries over
 * between attempts. At most two retries happen, and only while the network is available.
 */
package flipboard.service

import flipboard.model.Commentary
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.toolbox.Formatter
import flipboard.toolbox.StringUtil
import flipboard.util.FlipLog

internal class CommentaryRetryCallback(val flipboardManager: FlipboardManager,
                                       val feedItemMap: HashMap<String, FeedItem>,
                                       val itemIds: ArrayList<String>) : FlapService.CommentaryCallback {
    private val callback: FlapService.CommentaryCallback? = null
    /**
     * Counts failures across retries; the third failure stops retrying.
     */
    private var retryCount = 0

    override fun onSuccess(result: CommentaryResult?) {
        if (result != null && result.items != null) {
            for (commentaryItem in result.items) {
                val item = feedItemMap[commentaryItem.id]
                if (item == null) {
                    flipboardManager.logger.warn("Null item for %s", commentaryItem.id)
                    continue
                }
                val oldCommentary = item.commentary
                // The merge runs only when both the old and the new lists exist; otherwise the new
                // entry is applied as it is.
                if (oldCommentary.commentary != null && commentaryItem != null && commentaryItem.commentary != null) {
                    val oldTwitter = oldCommentary.commentary
                    val newTwitter = commentaryItem.commentary
                    // if there is twitter commentary, make a new combined list of it from
                    // the old set and the new set.
                    val combinedTwitter = ArrayList<Commentary>()
                    // New entries come first, and old twitter entries that are kept are appended
                    // after them.
                    combinedTwitter.addAll(newTwitter!!)

                    // Old entries from other services are dropped. An old entry counts as a
                    // duplicate when its non-empty text equals the non-empty text of any new
                    // entry.
                    for (current in oldTwitter!!) {
                        if (current.service != "twitter") {
                            continue
                        }
                        var found = false
                        for (newEntry in newTwitter) {
                            if (StringUtil.isEmpty(current.text) || StringUtil.isEmpty(newEntry.text)) {
                                continue
                            } else if (current.text == newEntry.text) {
                                found = true
                                break
                            }
                        }
                        // Each kept old entry also raises the count: for example, 3 new entries
                        // plus 1 unmatched old entry give 4 entries, with commentCount up by one.
                        if (!found) {
                            combinedTwitter.add(current)
                            commentaryItem.commentCount++
                        }
                    }
                    commentaryItem.commentary = combinedTwitter
                }
                item.setNewCommentary(commentaryItem)
            }
        }
        callback?.onSuccess(result)

    }

    override fun onError(msg: String) {
        FlipLog.MAIN.warn("Failed to get commentary: %s", msg)
        retryCount++
        if (retryCount <= 2 && flipboardManager.networkManager.isNetworkAvailable()) {
            FlipLog.MAIN.info("    retrying...")
            flipboardManager.postDelayed(2000, CommentaryRefetchTask(this))
        }
        // The flag shows whether this failure was within the retry limit, even when no retry was
        // posted because the network was down.
        callback?.onError(Formatter.format("%s;retrying:%s", msg, retryCount <= 2))
    }
}
