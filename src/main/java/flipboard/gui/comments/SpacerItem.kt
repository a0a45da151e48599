/*
 * A SPACER row whose only data is an integer count.
 */
package flipboard.gui.comments

class SpacerItem(val count: Int) : CommentListItem(CommentItemType.SPACER)
