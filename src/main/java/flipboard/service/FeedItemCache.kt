package flipboard.service

import flipboard.model.FeedItem
import java.util.WeakHashMap

object FeedItemCache {
    /**
     * Weak keys let items drop out once their ID strings are no longer referenced elsewhere.
     */
    private val itemCache = WeakHashMap<String, FeedItem>(200)

    @JvmStatic
    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item previously cached under the same ID, or null.
        return itemCache.put(item.id, item)
    }

    @JvmStatic
    fun getCachedItem(id: String): FeedItem? {
        return itemCache[id]
    }
}
