package flipboard.model

private class FeedItemFlipboardLikeLazy(private val feedItem: FeedItem) : () -> FeedItem? {

    /**
     * Returns the item to use for a Flipboard like: the primary item if it is a likeable
     * "flipboard" item with a social activity id, else this item if it is likeable and has one,
     * else null.
     */
    override fun invoke(): FeedItem? {
        val primaryItem = feedItem.primaryItem
        // The primary item wins only when it is likeable, from the "flipboard" service and has a
        // non-blank activity id.
        if (primaryItem.canLike && primaryItem.service == "flipboard" && primaryItem.flipboardSocialActivityId.isNullOrBlank().not()) {
            return primaryItem
        }
        // Fallback skips the service check; a null or blank activity id gives null.
        return if (feedItem.canLike && feedItem.flipboardSocialActivityId.isNullOrBlank().not()) {
            feedItem
        } else null
    }
}
