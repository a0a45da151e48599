/*
 * Decides, for the cached favorites entry, whether to serve it or ask the server, and flags server
 * replies through the shared ref.
 */
package flipboard.io

import flipboard.model.TocSection
import flipboard.service.FlipboardManager
import kotlin.jvm.internal.Ref
import rx.Observable
import rx.functions.Func1

internal class FavoritesFetcher(private val fromNetwork: Ref.BooleanRef) : Func1<FavoritesWithVersion?, Observable<List<TocSection>>> {

  override fun call(cached: FavoritesWithVersion?): Observable<List<TocSection>> {
    // For example, cached version 3 with stored version 5 goes to the server, while equal versions
    // return the cached list unchanged.
    if (cached == null || cached.value == null || cached.version < FavoritesManager.getVersion()) {

      return FlipboardManager.instance.flapClient.client
              .getFavorites(FavoritesManager.getVersion())
              .doOnNext(FavoritesResponseAction(fromNetwork))
              .map(FavoritesResultMapper(cached))
    } else {
      return Observable.just(cached.value)
    }
  }
}
