/*
 * Checks the server's reply to an add-favorite request in FavoritesManager.addFavorite's stream.
 * On failure it stores any favorites list the reply carries, then throws, so the stream errors and
 * the refresh step never runs.
 */
package flipboard.io

import flipboard.model.flapresponse.AddFavoritesResponse
import flipboard.service.ServiceStateException
import rx.functions.Action1

object AddFavoritesHandler : Action1<AddFavoritesResponse> {

  override fun call(response: AddFavoritesResponse) {
    if (!response.success) {
      val favoritesResult = response.favorites
      if (favoritesResult != null) {

        userPersister.put(KEY_FAVORITES,
                FavoritesWithVersion(favoritesResult.results.orEmpty(), favoritesResult.version))
        FavoritesManager.setVersion(favoritesResult.version)
      }
      if (response.maxReached) {
        throw ServiceStateException()
      }
      throw IllegalStateException()
    }

  }
}
