/*
 * Base for comment list rows; each subclass fixes its type tag.
 */
package flipboard.gui.comments

abstract class CommentListItem protected constructor(val type: CommentItemType)
