package flipboard.io

import flipboard.json.JsonSerializer
import flipboard.base.SuggestionListTypeToken
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.cache.DiskCache
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import rx.Observable
import java.io.File
import java.util.ArrayList

object SectionCache {

    private val itemCacheName = "item-cache"

    private val sidebarCacheName = "sidebar-cache"

    private val metaCacheName = "meta-cache"

    /**
     * The directory is created on first use only; mkdir does nothing if it already exists.
     */
    private val itemPersister: DiskCache by lazy {
        val itemCacheDir = File(FlipboardManager.instance.appContext.cacheDir, itemCacheName)
        itemCacheDir.mkdir()
        DiskCache(itemCacheDir, JsonSerializer())
    }

    private val sidebarPersister: DiskCache by lazy {
        val sidebarCacheDir = File(FlipboardManager.instance.appContext.cacheDir, sidebarCacheName)
        sidebarCacheDir.mkdir()
        DiskCache(sidebarCacheDir, JsonSerializer())
    }

    val metaPersister: DiskCache by lazy {
        val metaCacheDir = File(FlipboardManager.instance.appContext.cacheDir, metaCacheName)
        metaCacheDir.mkdir()
        DiskCache(metaCacheDir, JsonSerializer())
    }

    /**
     * Save the given section's items to the file cache.
     * @param section the section to process.
     * @param shouldTrim true if the list should be limited to the number of items we would like to save to cache.
     */
    @JvmOverloads fun saveItems(section: Section?, shouldTrim: Boolean = true) {
        trace("ItemCache:saveItemsToDisk")
        // A null section or an empty item list leaves any existing cache entry untouched.
        if (section == null || section.items.isEmpty()) {
            return
        }

        var items = section.items
        val maxSavedItems = ConfigSettingStore.getConfig().MaxSavedItemCount

        // Trim the list to the configured maximum, counting every item inside a group.
        if (shouldTrim) {
            var itemCount = 0
            val list = ArrayList<FeedItem>()
            for (item in items) {
                // A group counts as all its children, or as 1 when it has none. With a limit of
                // 10, items [1, group of 5, group of 6] give counts 1, 6, 12, so the loop stops at
                // the second group and saves two items.
                itemCount += if (item.isGroup) item.items?.size ?: 1 else 1
                // The item that pushes the count past the limit is left out, and so are all items
                // after it.
                if(itemCount > maxSavedItems) break
                list.add(item)
            }
            items = list
        }

        itemPersister.save(section.tocSection.remoteid, items)
    }

    fun clearItems(section: Section?) {
        trace("ItemCache:clear")
        if (section == null) {
            return
        }

        // All three caches share the section's remote id as the key, so clearing removes items,
        // sidebar and meta together.
        itemPersister.remove(section.tocSection.remoteid)

        sidebarPersister.remove(section.tocSection.remoteid)

        metaPersister.remove(section.tocSection.remoteid)
    }

    fun loadItems(section : Section?) : List<FeedItem> {
        if (section == null) {
            return ArrayList()
        }
        return readItemsFromDisk(section.tocSection.remoteid)
    }

    /**
     * Read items from the file cache and return them.
     * @param key the key identifying the items being loaded.
     */
    fun readItemsFromDisk(key: String?): List<FeedItem> {
        trace("ItemCache:readItemsFromDisk")
        // An anonymous subclass keeps the element type FeedItem, so loaded JSON becomes FeedItem
        // objects and not plain maps.
        val typeToken = object : SuggestionListTypeToken<ArrayList<FeedItem>>() {}
        var result: List<FeedItem>? = null
        if (key != null) {
            result = itemPersister.load(key, typeToken.type)
        }
        // A null key or a missing cache entry both give an empty list.
        return result ?: emptyList()
    }

    fun observeItems(section: Section): Observable<List<FeedItem>> {
        // Loading runs on the IO scheduler, and the result is not moved to the main thread.
        return subscribeOnIo(Observable.from(arrayOf(section)))
                    .map { loadItems(it) }
    }

    /**
     * Save sidebar items of the given section to the file cache.
     * @param section the section to process.
     */
    fun saveSidebar(section: Section?) {
        trace("ItemCache:saveSidebarToDisk")
        if (section == null) {
            return
        }

        sidebarPersister.save(
            section.tocSection.remoteid,
            section.sidebarGroups
        )
    }

    fun observeSidebar(section: Section): Observable<List<SidebarGroup>> {
        return observeOnMainThread(
            subscribeOnIo(
                Observable.just(section.tocSection.remoteid)
                    .map { id ->
                        val typeToken = SidebarGroupListType()
                        // A missing entry becomes an empty list, so subscribers never receive
                        // null.
                        sidebarPersister.load(id, typeToken.type)
                            ?: listOf<SidebarGroup>()
                    })
        )
    }

    /**
     * Save a section's meta to the file cache.
     * @param section the section to process.
     */
    fun saveMeta(section: Section?) {
        trace("ItemCache:saveMetaToDisk")
        if (section == null) {
            return
        }

        metaPersister.save(
            section.tocSection.remoteid,
            section.getMeta()
        )
    }

    fun clearAll() {
        itemPersister.clear()
        sidebarPersister.clear()
        metaPersister.clear()
    }

    private fun trace(from: String) {
        // Tracing is diagnostic only, so its failures are ignored and never stop a cache
        // operation.
        try {
            ScreenUtil.trace(from)
        } catch (ignored: Exception) {
        }

    }
}
