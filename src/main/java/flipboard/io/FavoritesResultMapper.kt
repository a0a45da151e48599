/*
 * Picks the list to merge: the server's results, else the list cached before the request, else an
 * empty list.
 */
package flipboard.io

import flipboard.model.TocSection
import flipboard.model.flapresponse.FavoritesResponse
import rx.functions.Func1

internal class FavoritesResultMapper(private val cached: FavoritesWithVersion?) : Func1<FavoritesResponse, List<TocSection>> {

  override fun call(response: FavoritesResponse): List<TocSection> {
    return response.results ?: cached?.value ?: emptyList()
  }
}
