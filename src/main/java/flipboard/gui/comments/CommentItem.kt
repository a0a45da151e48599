package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * One comment row: the comment, the feed item it was made on (the reply target), how deep it is
 * nested, and for a reply the comment it answers.
 */
class CommentItem(val comment: Commentary, val item: FeedItem, val depth: Int, val parent: Commentary?) :
    CommentListItem(CommentItemType.COMMENT_RESULT)
