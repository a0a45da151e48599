package flipboard.service

import flipboard.model.FeedItem
import java.lang.ref.WeakReference
import java.util.WeakHashMap

object FeedItemCache {
    /**
     * Weak keys and weakly held values let items drop out once they are no longer referenced elsewhere.
     */
    private val itemCache = WeakHashMap<String, WeakReference<FeedItem>>(200)

    @JvmStatic
    fun cacheItem(item: FeedItem): FeedItem? {
        // Returns the item previously cached under the same ID, or null.
        return itemCache.put(item.id, WeakReference(item))?.get()
    }

    @JvmStatic
    fun getCachedItem(id: String): FeedItem? {
        return itemCache[id]?.get()
    }
}
