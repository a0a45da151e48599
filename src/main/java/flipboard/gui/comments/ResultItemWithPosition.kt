/*
 * A COMMENT_RESULT row that pairs a result item with a position.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class ResultItemWithPosition(val resultItem: CommentaryResult.Item, val position: Int) : CommentListItem(CommentItemType.COMMENT_RESULT)
