/*
 * Ignores the add reply and reloads favorites, discarding the cached list so the server answers.
 */
package flipboard.io

import flipboard.service.Section
import rx.Observable
import rx.functions.Func1

object RefreshFavoritesFunc : Func1<Any, Observable<List<Section>>> {

  override fun call(result: Any): Observable<List<Section>> {
    return FavoritesManager.reloadFavorites()
  }

}
