/*
 * Ignores the move reply and reloads favorites, dropping the cached list first.
 */
package flipboard.io

import flipboard.service.Section
import rx.Observable
import rx.functions.Func1

object RefreshAfterMoveFunc : Func1<Any, Observable<List<Section>>> {

  override fun call(result: Any): Observable<List<Section>> {
    return FavoritesManager.reloadFavorites()
  }

}
