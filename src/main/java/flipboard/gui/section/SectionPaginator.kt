/*
 * The paginator keeps three lists. groups holds the laid-out pages, ungrouped the items still
 * waiting, and pages the published list that publish builds from the header, the groups and a
 * loading or no-content placeholder. Every change ends in publish, which rebuilds pages and calls
 * onGroupsChanged. paginate moves items into groups only once width and height are known, and only
 * up to PAGES_AHEAD pages past pageIndex. pageIndex is a pager position that includes the header,
 * while indices into groups do not, so headerOffset converts between the two. Fetch events and ad
 * callbacks add items.
 */
package flipboard.gui.section

import android.graphics.Point
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.service.AdManager
import flipboard.service.ConfigAccess
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action0

/**
 * Turns a section's items into the pages (SectionPageGroups) of its pager. Items wait in
 * ungroupedItems until the pager has a size, and pages are laid out only a few ahead of the page
 * shown. New items come in through the section's fetch events (a refresh replaces the pages, a
 * load-more appends); ads come from a per-section AdManager (adManager) and go in after the page
 * the reader is on. Every change of the page list is handed to onGroupsChanged.
 * All methods run on the main thread.
 */
class SectionPaginator(val section: Section,
                       private val onGroupsChanged: (List<SectionPageGroup>) -> Unit,
                       shouldLoadMore: Boolean,
                       val getActivity: () -> FlipboardActivity?) {

    /** A page shown before the section's own pages (index 0), or null. */
    var headerItem: SectionPageGroup? = null
        set(value) {
            // Setting the header publishes at once but lays out nothing.
            field = value
            publish()
        }

    /** The section's pages, header excluded. */
    private var groups: MutableList<SectionPageGroup> = ArrayList()
    /**
     * The last list handed to onGroupsChanged; hasNextPage and placeAd read positions from it.
     */
    private var pages: List<SectionPageGroup> = emptyList()
    private var ungrouped: List<FeedItem> = emptyList()

    /** The pages as the pager shows them: header, section pages, then a loading or no-content page. */
    val items: List<SectionPageGroup>
        get() = pages

    /** Items not yet laid out on a page, in feed order. */
    val ungroupedItems: List<FeedItem>
        get() = ungrouped

    /** Set once the end of the feed was reported, so it is reported once. */
    var endOfFeedReported = false
    /**
     * The pager position, counting the header and the placeholder pages.
     */
    var pageIndex = 0
    /**
     * Both stay 0 until the pager has a size, and paginate lays out nothing until then; the ad
     * size provider reads them each time it is asked.
     */
    var width = 0
    var height = 0

    /** The subscription to the section's fetch events; released by the section view. */
    var loadSubscription: Subscription? = null

    /** Counts pages and items seen, asks for ads and says where they go. */
    val adManager: AdManager = AdManager.create(section.remoteId, AdManager.ScreenSizeProvider { Point(width, height) }) { ad: Ad ->
        FlipboardManager.instance.runOnUiThread { onAdReceived(ad) }
    }

    /**
     * Ensures adManager.reinit runs only once, the first time the section becomes visible.
     */
    private var adsStarted = false
    /** Set when a load-more brought no new items: the feed ends here until the next refresh. */
    private var exhausted = false
    /**
     * Created lazily and then reused, so setItems can recognise and drop these placeholders by
     * identity.
     */
    private val loadingGroup: SectionPageGroup by lazy { SectionGroupBuilder.createLoadingGroup() }
    private val noContentGroup: SectionPageGroup by lazy { SectionGroupBuilder.createNoContentGroup() }

    init {
        // Events are handled on the main thread, where all of this class's state is changed.
        loadSubscription = section.fetchEvents.observe()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { event -> onFetchEvent(event) }
        if (section.fetchTime == 0L) {
            // Not fetched since the app started, or invalidated: the section is fetched when shown.
            FeedUpdater.refreshSectionAuto(section, true)
        } else if (shouldLoadMore && canLoadMore()) {
            // Loads more only when the caller asked for it and canLoadMore allows it.
            FeedUpdater.loadNextPage(section)
        }
    }

    /** Lays the pages out again, for the pager's new size. */
    class PaginateAction(private val paginator: SectionPaginator) : Action0 {
        override fun call() {
            paginator.repaginate()
        }
    }

    /** Replaces the pages (the header, if in the list, stays the header). */
    fun setItems(newItems: List<SectionPageGroup>) {
        // Example: when the pager hands back [header, p1, p2, loading], groups becomes [p1, p2].
        groups = newItems.filterTo(ArrayList()) {
            it !== headerItem && it !== loadingGroup && it !== noContentGroup
        }
        publish()
    }

    fun setUngroupedItems(newItems: List<FeedItem>) {
        ungrouped = newItems
        publish()
    }

    /**
     * Counts the placeholder page too. Example: with 5 pages, index 3 returns true and index 4
     * returns false.
     */
    fun hasNextPage(): Boolean = pageIndex < pages.size - 1

    fun onPageSelected(position: Int) {
        pageIndex = position
    }

    /** A pending ad goes in after the page the reader has moved to. */
    fun afterPageChange() {
        placeAd()
    }

    /** Once a flip has settled, the pages ahead of the reader are laid out. */
    fun onPageIdle() {
        paginate()
    }

    /** Ads are asked for from the first time the section is shown. */
    fun setSectionVisible(visible: Boolean) {
        if (visible && !adsStarted) {
            adsStarted = true
            // Ads start from the page the reader is on when the section first shows.
            adManager.reinit(pageIndex, 0, null)
        }
    }

    /**
     * In topic sections on the config's white list, puts the follow discovery page after the page
     * shown (once), and notes the time in the section's meta.
     */
    fun injectFollowDiscovery(currentItem: Int) {
        // When the section has no root topic, its own remote id is checked against the white list.
        val topic = section.meta.rootTopic ?: section.remoteId
        if (!section.isTopic || !ConfigAccess.getConfigSetting().FollowDiscoveryTopicWhiteList.contains(topic)) {
            return
        }
        if (groups.any { group -> group.items.any { it.isType("follow_discovery") } }) {
            return
        }
        // Converts the pager position to an index in groups. Example: with a header, currentItem 2
        // is groups[1], so the page is inserted at 2, right after it. A result out of range skips
        // the insert.
        val at = currentItem + 1 - headerOffset()
        if (at < 0 || at > groups.size) {
            return
        }
        groups.add(at, SectionGroupBuilder.createFollowDiscoveryGroup(section))
        section.meta.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        publish()
    }

    /**
     * Lays out pages a few ahead of the reader; when the reader nears the end, asks the server for
     * more (not in on-demand mobile mode, where the reader pulls to load more).
     */
    fun fetchMoreIfNeeded() {
        paginate()
        // Example: with 10 pages and pageIndex 7, 3 ≤ 3 holds. A next page is then loaded if fewer
        // than 6 items wait and the section is not refreshing, can load more and is not in
        // on-demand mobile mode.
        if (pages.size - pageIndex <= PAGES_AHEAD && ungrouped.size < MIN_ITEMS_TO_LAY_OUT
                && !section.isRefreshing && canLoadMore()
                && !FlipboardManager.instance.networkManager.isOndemandMobile()) {
            FeedUpdater.loadNextPage(section)
        }
    }

    /** Only the section's regular pages can be saved; placeholders and ads are built anew. */
    fun canSaveState(): Boolean = groups.any { it.pageType == SectionPageGroup.PageType.REGULAR }

    fun saveState(): Bundle {
        val state = Bundle()
        // Ads, placeholders and other special pages are not saved; they are built again after a
        // restore.
        state.putParcelableArrayList(KEY_GROUPS, groups.filterTo(ArrayList()) { it.pageType == SectionPageGroup.PageType.REGULAR })
        return state
    }

    /** Takes the saved pages back (null: starts from the section's items); the rest stay ungrouped. */
    fun restoreState(state: Bundle?) {
        // The class loader is set so the saved pages can be unparcelled with the app's classes.
        state?.classLoader = SectionPageGroup::class.java.classLoader
        val restored: ArrayList<SectionPageGroup>? = state?.getParcelableArrayList(KEY_GROUPS)
        groups = if (restored != null) ArrayList(restored) else ArrayList()
        val placed = placedItems()
        // The waiting items are the section's visible items that are not on any restored page,
        // kept in feed order.
        ungrouped = visibleSectionItems().filter { it !in placed }
        paginate()
    }

    private fun onFetchEvent(event: Section.FetchEvent) {
        if (event is Section.FetchEvent.FetchEnded) {
            if (event.loadMore) {
                // Load-more: the items not yet known are appended
                val known = placedItems() + ungrouped
                val knownIds = known.mapNotNullTo(HashSet()) { it.id }
                val added = visibleSectionItems().filter { it !in known && it.id !in knownIds }
                // A load-more that brings nothing new stops canLoadMore until the next refresh
                // clears the flag.
                exhausted = added.isEmpty()
                ungrouped = ungrouped + added
            } else {
                // Refresh: the section's items replace the pages
                groups = ArrayList()
                ungrouped = visibleSectionItems()
                endOfFeedReported = false
                exhausted = false
            }
            paginate()
        } else {
            // Started, cleared or failed: the loading page comes or goes
            publish()
        }
    }

    private fun onAdReceived(ad: Ad) {
        val nativeItem = ad.item
        // Non-native ads, and native ads without an item, get a page of their own through placeAd.
        if (ad.isNative && nativeItem != null) {
            // A native ad is an item of the feed: it goes on the next page laid out
            nativeItem.flintAd = ad
            // Putting the ad item first in the queue places it on the very next page laid out.
            ungrouped = listOf(nativeItem) + ungrouped
            paginate()
        } else {
            placeAd()
        }
    }

    /** A fetched ad that may be shown now gets a page of its own, after the furthest page seen. */
    private fun placeAd() {
        // When the current page belongs to a group item, its position in that group is passed on;
        // an index past the end of pages gives null.
        val franchise = pages.getOrNull(pageIndex)?.franchise
        val group = if (franchise != null) Group(franchise.pageIndex, franchise.pageCount) else null
        val placement = adManager.nextAdToPlace(pageIndex, group, null) ?: return
        // Converts the ad's pager page to an index in groups and clamps it. Example: with a header
        // and 8 groups, page 5 gives 4, page 0 gives 0 and page 20 gives 8.
        val at = Math.min(Math.max(placement.ad.page - headerOffset(), 0), groups.size)
        groups.add(at, SectionGroupBuilder.createAdGroup(section, placement))
        publish()
    }

    /** All pages are laid out again from their items (the pager's size changed). */
    private fun repaginate() {
        // A LinkedHashSet keeps feed order and drops items that occur twice.
        val items = LinkedHashSet<FeedItem>()
        for (group in groups) {
            // Pages other than regular ones are dropped here and not rebuilt.
            if (group.pageType != SectionPageGroup.PageType.REGULAR) {
                continue
            }
            val franchise = group.franchise
            if (franchise != null) {
                // A group item's pages collapse back to that one item, so buildGroups can lay out
                // all of them again.
                items.add(franchise.item)
            } else {
                // Follow discovery items are left out; injectFollowDiscovery adds them again.
                ItemFlattener(group).filterTo(items) { !it.isType("follow_discovery") }
            }
        }
        items.addAll(ungrouped)
        groups = ArrayList()
        ungrouped = items.toList()
        paginate()
    }

    /**
     * Lays out ungrouped items on pages until PAGES_AHEAD pages wait beyond the reader. While more
     * items can come, a few are kept back so that the last page is not laid out half empty.
     */
    private fun paginate() {
        // Without a size nothing is laid out, but publish still runs, so a loading page shows
        // while items wait.
        if (width > 0 && height > 0) {
            val queue = ArrayList(ungrouped)
            val moreToCome = canLoadMore()
            // The loop keeps adding pages until three wait beyond the current one. Example: with a
            // header, 4 groups and pageIndex 2, 1 + 4 − 2 = 3 ≤ 3, so one more page is added; then
            // 4 > 3 ends the loop.
            while (queue.isNotEmpty() && headerOffset() + groups.size - pageIndex <= PAGES_AHEAD) {
                // Example: 4 items waiting while another page can still be fetched are held back;
                // once nothing more can come, every item is laid out.
                if (moreToCome && queue.size < MIN_ITEMS_TO_LAY_OUT) {
                    break
                }
                val first = queue[0]
                // A group item with children gets all its pages from buildGroups at once.
                if (first.isGroup && first.items?.isNotEmpty() == true) {
                    // A group item gets pages of its own
                    groups.addAll(SectionGroupBuilder.buildGroups(section, first, groups, width, height))
                    queue.removeAt(0)
                } else {
                    val layout = SectionGroupBuilder.layoutGroup(section, queue, groups, ArrayList(), width, height, true)
                    // A null page stops the loop, and the items stay waiting.
                    val group = layout.first ?: break
                    groups.add(group)
                    // If none of the items used by the page were in the queue, the first one is
                    // dropped so that the loop always moves on.
                    if (!queue.removeAll(layout.second)) {
                        queue.removeAt(0)
                    }
                }
            }
            ungrouped = queue
        }
        publish()
    }

    private fun publish() {
        // Room for the groups plus a header and one placeholder.
        val list = ArrayList<SectionPageGroup>(groups.size + 2)
        headerItem?.let { list.add(it) }
        list.addAll(groups)
        // With no pages, the loading page shows while refreshing or while items wait to be laid
        // out; otherwise the no-content page shows. With pages, a loading page is added at the end
        // only while refreshing.
        if (groups.isEmpty()) {
            list.add(if (section.isRefreshing || ungrouped.isNotEmpty()) loadingGroup else noContentGroup)
        } else if (section.isRefreshing) {
            list.add(loadingGroup)
        }
        pages = list
        onGroupsChanged(list)
    }

    private fun headerOffset() = if (headerItem != null) 1 else 0

    private fun placedItems(): Set<FeedItem> {
        val placed = HashSet<FeedItem>()
        for (group in groups) {
            group.franchise?.let { placed.add(it.item) }
            placed.addAll(ItemFlattener(group))
        }
        return placed
    }

    private fun visibleSectionItems(): List<FeedItem> {
        val user = FlipboardManager.instance.currentUser
        // Items the current user has hidden are left out.
        return ArrayList(section.items).filter { !user.isItemHidden(it) }
    }

    /** More items can be fetched: the feed gave a page key, does not end here and the last load-more brought items. */
    private fun canLoadMore(): Boolean =
            !exhausted && !section.itemBased && !section.ended && !section.hidden && section.items.any { it.nextPageKey != null }

    companion object {
        /**
         * Bundle key for the pages saved by saveState.
         */
        private const val KEY_GROUPS = "groups"
        /** Pages laid out beyond the one shown. */
        private const val PAGES_AHEAD = 3
        /** Fewer items than this wait for more before being laid out (while more can come). */
        private const val MIN_ITEMS_TO_LAY_OUT = 6
    }
}
