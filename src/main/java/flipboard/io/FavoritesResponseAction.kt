/*
 * Runs on each server favorites reply in FavoritesFetcher's stream. It stores a non-null list with
 * its version, and it sets the shared flag even when the list is null.
 */
package flipboard.io

import flipboard.model.flapresponse.FavoritesResponse
import kotlin.jvm.internal.Ref
import rx.functions.Action1

class FavoritesResponseAction(private val fromNetwork: Ref.BooleanRef) : Action1<FavoritesResponse> {
  override fun call(response: FavoritesResponse) {
    if (response.results != null) {
      userPersister.put(KEY_FAVORITES,
              FavoritesWithVersion(response.results, response.version))
      FavoritesManager.setVersion(response.version)
    }
    fromNetwork.element = true
  }
}
