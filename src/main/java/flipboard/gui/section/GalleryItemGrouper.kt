/*
 * Rewrites a feed item's children in place, merging image children that share a non-null gallery
 * title into one album placed where the first of them appeared, and copying the parent's ad onto
 * each album and its members.
 */
@file:JvmName("GalleryItemGrouper")

package flipboard.gui.section

import flipboard.model.FeedItem

// Collapses image items that share a gallery title into a single album item
fun groupGalleryItems(item: FeedItem) {
    val items = ArrayList<FeedItem>()
    val galleryTitles = ArrayList<String?>()
    val sourceItems = item.items
    for (feedItem in sourceItems ?: emptyList<FeedItem>()) {
        val galleryTitle = getGalleryTitle(feedItem)
        // Children whose title already formed an album are dropped, image or not; null titles are
        // never recorded, so untitled children always stay. Example: [img x, text, img x] becomes
        // [album(img x, img x), text].
        if (!galleryTitles.contains(galleryTitle)) {
            if (feedItem.isImage && galleryTitle != null) {
                val group = FeedItem(FeedItem.TYPE_ALBUM)
                group.flintAd = item.flintAd
                val albumItems = sourceItems?.filter { it.isImage && getGalleryTitle(it) == galleryTitle }
                group.items = albumItems?.toMutableList()
                group.items?.forEach { feedItem ->
                    feedItem.customizer?.customizations?.itemRenderHints?.apply {
                        // Keep only the layout box this item occupies
                        galleryLayout = galleryLayout?.filterIndexed { index, _ -> index == galleryLayoutBoxIndex }
                    }
                    feedItem.flintAd = item.flintAd
                }
                galleryTitles.add(galleryTitle)
                items.add(group)
            } else {
                items.add(feedItem)
            }
        }
    }
    item.items = items
}

private fun getGalleryTitle(item: FeedItem): String? {
    return item.customizer?.customizations?.itemRenderHints?.galleryTitle
}
