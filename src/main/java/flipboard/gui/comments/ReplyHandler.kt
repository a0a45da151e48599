/*
 * Holds the current reply target for the comment composer: the feed item and, in REPLY mode, the
 * comment being answered. setReplyFeedItem resets to replying to the item itself, and
 * setReplyTarget points at a specific comment; each sets all three fields together. Two Rx Func1
 * helpers filter commentaries and map them to profile search results.
 */
package flipboard.gui.comments

import android.content.Context
import flipboard.app.R
import flipboard.gui.FLMentionEditText
import flipboard.model.Commentary
import flipboard.model.FeedItem
import flipboard.model.SearchResultItem
import flipboard.toolbox.containsText
import rx.functions.Func1

/**
 * May be null, so callers reach it with safe calls.
 */
class ReplyHandler(@JvmField val replyEditText: FLMentionEditText?) {

    @JvmField var replyItem: FeedItem? = null
    @JvmField var comment: Commentary? = null
    @JvmField var mode = CommentDisplayMode.NONE

    fun setReplyFeedItem(feedItem: FeedItem?) {
        replyItem = feedItem
        comment = null
        mode = CommentDisplayMode.NONE
    }

    fun setReplyTarget(feedItem: FeedItem, comment: Commentary) {
        this.replyItem = feedItem
        this.comment = comment
        this.mode = CommentDisplayMode.REPLY
    }

    /**
     * Maps a commentary author to a profile search result, with the reply button string as its
     * description. imageURL is set only when the author has an image, using the best fit for a
     * square of imageSize.
     */
    class SearchResultMapper(private val imageSize: Int, private val text: String, private val context: Context) : Func1<Commentary, SearchResultItem> {
        override fun call(commentary: Commentary): SearchResultItem {
            val item = SearchResultItem()
            item.userid = commentary.userid
            item.title = commentary.authorDisplayName
            item.feedType = SearchResultItem.FEED_TYPE_PROFILE
            item.description = context.resources.getString(R.string.reply_button)
            val userImage = commentary.authorImage
            if (userImage != null) {
                item.imageURL = userImage.getBestFitUrl(imageSize, imageSize)
            }
            return item
        }
    }

    /**
     * Keeps only items whose type is exactly "comment" and whose author display name passes
     * containsText against text.
     */
    class CommentFilter(private val text: String) : Func1<Commentary, Boolean> {
        override fun call(commentary: Commentary): Boolean {
            return "comment" == commentary.type && containsText(commentary.authorDisplayName, text, true)
        }
    }
}
