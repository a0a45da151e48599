/*
 * A singleton function object that returns CommentaryResult.Item.make() each time it is invoked.
 */
package flipboard.model

private object FeedItemCommentaryLazy : () -> CommentaryResult.Item {
    override fun invoke() = CommentaryResult.Item.make()
}
