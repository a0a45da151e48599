/*
 * Names whether ReplyHandler is answering a specific comment or not.
 */
package flipboard.gui.comments

enum class CommentDisplayMode {
    NONE, REPLY
}
