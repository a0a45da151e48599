/*
 * Reads the cached favorites entry from userPersister; in fetchFavorites this runs on the IO
 * scheduler.
 */
package flipboard.io

import flipboard.base.SuggestionListTypeToken
import flipboard.model.TocSection
import java.util.concurrent.Callable

object FavoritesLoader : Callable<FavoritesWithVersion?> {
  override fun call(): FavoritesWithVersion? {
    return loadFavoritesWithVersion()
  }
  private fun loadFavoritesWithVersion(): FavoritesWithVersion? {
    val type = object : SuggestionListTypeToken<FavoritesWithVersion>() {

    }.getType()

    var result : FavoritesWithVersion? = null

    try {
      result = userPersister.getByType(KEY_FAVORITES, type) as FavoritesWithVersion?
      // every cached entry must be a non-null TocSection, otherwise the cache is discarded
      result?.value?.forEach { it as TocSection }
    } catch (e: Exception) {
      e.printStackTrace()
      result = null
    }

    return result
  }
}
