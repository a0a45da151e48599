/*
 * Handles replies to loadFavorites. It stores a non-null list and its version, then reruns
 * fetchFavorites, which now finds a current cache entry, and publishes the merged sections.
 */
package flipboard.io

import flipboard.model.flapresponse.FavoritesResponse
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import rx.functions.Action1

object FavoritesResponseHandler : Action1<FavoritesResponse> {
  override fun call(response: FavoritesResponse) {
    if (response.results != null) {
      userPersister.put(KEY_FAVORITES,
              FavoritesWithVersion(response.results, response.version))
      FavoritesManager.setVersion(response.version)
      FavoritesManager.fetchFavorites()
              .doOnNext(FavoritesUpdatePublisher)
              .subscribe(ErrorLoggingSubscriber())

    }
  }
}
