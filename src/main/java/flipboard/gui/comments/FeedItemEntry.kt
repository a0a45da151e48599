package flipboard.gui.comments

import flipboard.model.FeedItem

/**
 * Records the position and whether the entry is shown expanded.
 */
class FeedItemEntry(val feedItem: FeedItem, val position: Int, val expanded: Boolean) : CommentListItem(CommentItemType.FEED_ITEM)
