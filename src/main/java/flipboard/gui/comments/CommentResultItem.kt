/*
 * A RESULT row that wraps a single commentary result item.
 */
package flipboard.gui.comments

import flipboard.model.CommentaryResult

class CommentResultItem(val commentaryResultItem: CommentaryResult.Item) : CommentListItem(CommentItemType.RESULT)
