/*
 * Keeps the user's favorite sections in memory, in userPersister and on the server, and notifies
 * listeners through favoritesSubject. Reads go through fetchFavorites: FavoritesLoader reads the
 * cache, FavoritesFetcher refreshes it when stale, and SectionMerger turns entries into sections.
 * Add, remove and move send the stored version, then reload from the server and return the
 * refreshed list.
 */
package flipboard.io

import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.rx.EventSubject
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import kotlin.jvm.internal.Ref
import rx.Observable

object FavoritesManager {

  sealed class FavoritesEvent {
    class SectionAddedEvent(val remoteId: String) : FavoritesEvent()
    class SectionsUpdatedEvent(val sectionList: List<Section>) : FavoritesEvent()
    class SectionRemovedEvent(val remoteId: String) : FavoritesEvent()
  }

  @JvmField
  val favoritesSubject : EventSubject<FavoritesEvent> = EventSubject()
  /**
   * Grows through SectionMerger and shrinks only in removeFavorites and clearFavoritesCache;
   * findSection and containsSection read it.
   */
  var favoriteSections: Set<Section> = emptySet()


  /**
   * Dropping the cached entry makes FavoritesLoader return null, which forces FavoritesFetcher to
   * ask the server.
   */
  fun reloadFavorites(): Observable<List<Section>> {
    userPersister.remove(KEY_FAVORITES)
    return fetchFavorites()
  }

  /**
   * Clears every key, including the version, so getVersion returns 0 afterwards.
   */
  fun clearFavoritesCache() {
    userPersister.clear()
    favoriteSections = emptySet()
  }

  fun getVersion(): Int {
    return userPersister.getByClass(KEY_VERSION, Int::class.java) ?: 0
  }

  fun setVersion(version: Int) {
    userPersister.put(KEY_VERSION, version)
  }

  fun fetchFavorites(): Observable<List<Section>> {
    // A fresh flag is made for each call. FavoritesResponseAction sets it when the server answers,
    // so only network loads emit an event.
    val fromNetwork = Ref.BooleanRef()

    // Users without an account get an empty list, with no cache or server access.
    if (FlipboardManager.instance.currentUser.hasNoFlipboardAccount()) {
      return Observable.just(listOf())
    } else {
      return Observable
              .fromCallable(FavoritesLoader)
              .subscribeOnIo()
              .flatMap(FavoritesFetcher(fromNetwork))
              .map(SectionMerger)
              .doOnNext { sections ->
                sections.forEach { section ->
                  section.locked = true
                }

                if (fromNetwork.element) {
                  favoritesSubject.emit(FavoritesEvent.SectionsUpdatedEvent(sections))
                }
              }
    }
  }

  fun addFavorite(sectionToAdd: Section, from: String): Observable<List<Section>> {
    logFavoriteEvent(sectionToAdd, UsageEvent.EventAction.favorite, from)

    return FlipboardManager
            .instance
            .flapClient.client
            .addFavorite(getVersion(), sectionToAdd.tocSection.remoteid, sectionToAdd.displayTitle, sectionToAdd.tocSection.getImageUrl())
            .subscribeOnIo()
            .doOnNext(AddFavoritesHandler)
            .flatMap(RefreshFavoritesFunc)
  }

  private fun logFavoriteEvent(section: Section, action: UsageEvent.EventAction, from: String) {
    val event = UsageEvent.create(action, UsageEvent.EventCategory.section)
    event[UsageEvent.CommonEventData.section_id] = section.tocSection.remoteid
    event[UsageEvent.CommonEventData.nav_from] = from
    event[UsageEvent.CommonEventData.type] = section.tocSection.feedType

    if (section.sortOrder > 0) {
      event[UsageEvent.CommonEventData.ad_id] = section.sortOrder
    }

    // using ad_type to store section subtitle
    event[UsageEvent.CommonEventData.ad_type] = section.subtitle

    // using referring_section_id to store section description
    event[UsageEvent.CommonEventData.referring_section_id] = section.description

    event.submit()
  }

  fun removeFavorites(sectionsToRemove: Iterable<Section>, from: String): Observable<List<Section>> {
    sectionsToRemove.forEach { section ->
      logFavoriteEvent(section, UsageEvent.EventAction.unfavorite, from)
    }

    return FlipboardManager
            .instance
            .flapClient.client
            .removeFavorites(getVersion(), sectionsToRemove.map { it.tocSection.remoteid })
            .subscribeOnIo()
            .doOnNext { result ->
              if (result.success) {
                // Sections are removed by Section equality, not by remote id; the reload below
                // runs whether or not the call succeeded.
                favoriteSections = favoriteSections.minus(sectionsToRemove)
              }
            }
            .flatMap(RefreshAfterRemoveFunc)
  }

  fun moveFavorite(fromIndex: Int, toIndex: Int): Observable<List<Section>> {

    return FlipboardManager
            .instance
            .flapClient.client
            .moveFavorite(getVersion(), fromIndex, toIndex)
            .subscribeOnIo()
            .flatMap(RefreshAfterMoveFunc)
  }

  /**
   * This refresh subscribes itself and returns nothing. FavoritesResponseHandler stores and
   * publishes any returned list, and errors are only logged.
   */
  fun loadFavorites() {
    FlipboardManager.instance.flapClient.client
            .getFavorites(getVersion())
            .subscribeOnIo()
            .doOnNext(FavoritesResponseHandler)
            .subscribe(ErrorLoggingSubscriber())
  }

  fun findSection(sectionId: String): Section? {
    // Matches by remote id, while containsSection matches with sameAs instead.
    return favoriteSections.find { it.matchesRemoteId(sectionId) }
  }

  fun containsSection(section: Section): Boolean {
    return favoriteSections.any { it.sameAs(section) }
  }

  /**
   * Gives every cached key with its value, read from userPersister on each access.
   */
  val cachedData: Map<String, Any>
    get() = userPersister.dump()

}
