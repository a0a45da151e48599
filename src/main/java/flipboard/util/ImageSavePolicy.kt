/*
 * Allows saving a feed item's image only when the item and its image permit it with a valid URL,
 * the item has a source URL, and its host matches no configured blacklist domain.
 */
package flipboard.util

import flipboard.model.FeedItem
import flipboard.service.ConfigSettingStore
import okhttp3.HttpUrl

object ImageSavePolicy {
    fun isSaveable(item: FeedItem): Boolean {
        var canSave = false
        item.getAvailableImage().let {
            canSave = item.canSaveImage && it != null && it.hasValidUrl() && it.canSaveImage
        }
        val sourceURL = item.sourceURL ?: return false
        val host = HttpUrl.parse(sourceURL)?.host()
        val blackList = ConfigSettingStore.getConfig().PhotoSaveDomainBlacklist
        if (host != null && blackList != null) {
            if (blackList.any { host.toLowerCase().removePrefix("www.") == it.replace("www.".toRegex(), "") }) {
                canSave = false
            }
        }
        return canSave
    }

}
