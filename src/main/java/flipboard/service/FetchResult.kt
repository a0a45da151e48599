/*
 * Holds fetched feed items and a mutable flag for whether more remain.
 */
package flipboard.service

import flipboard.model.FeedItem

class FetchResult(
        val items: MutableList<FeedItem>,
        var hasMore: Boolean
)
