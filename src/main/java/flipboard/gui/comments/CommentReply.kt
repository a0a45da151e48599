/*
 * Holds a reply's two comments, feed item and index as a comment list entry typed UNUSED.
 */
package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.FeedItem

internal class CommentReply(
        internal val displayComment: Commentary,
        val replyItem: FeedItem,
        internal val replyIndex: Int,
        internal val replyComment: Commentary) : CommentListItem(CommentItemType.UNUSED)
