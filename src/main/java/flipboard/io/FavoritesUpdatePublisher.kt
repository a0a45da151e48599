/*
 * Announces a merged favorites list to favoritesSubject listeners as a SectionsUpdatedEvent.
 */
package flipboard.io

import flipboard.service.Section
import rx.functions.Action1

object FavoritesUpdatePublisher : Action1<List<Section>> {
  override fun call(sections: List<Section>) {
    FavoritesManager.favoritesSubject.emit(FavoritesManager.FavoritesEvent.SectionsUpdatedEvent(sections))
  }
}
