package flipboard.service

import flipboard.model.FeedItem

/**
 * Result of one fetch; hasMore stays mutable so callers can clear it after paging.
 */
internal class FetchResult(
        val resultItems: List<FeedItem>,
        var hasMore: Boolean
)
