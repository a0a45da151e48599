package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

class QuoteReplyItem(val quote: Commentary, val replyItem: FeedItem) : CommentListItem(CommentItemType.QUOTE) {
    /**
     * Quotes always render at depth 0, with no indentation.
     */
    val depth = 0
}
