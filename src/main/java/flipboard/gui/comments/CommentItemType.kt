/*
 * Tags each comment list row with the kind of data it holds.
 */
package flipboard.gui.comments

enum class CommentItemType {
    SECTION,
    RESULT,
    QUOTE,
    SPACER,
    FEED_ITEM,
    UNUSED,
    COMMENT_RESULT,
    HIDDEN_COMMENTS,
    RELATED_MAGAZINES,
}
