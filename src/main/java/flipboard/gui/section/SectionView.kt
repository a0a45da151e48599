/*
 * Builds and drives the paged reader for one section. It creates a flip view (a page scrubber is
 * added on tablets), fills it with page groups from a SectionPaginator through a
 * SectionViewAdapter, and reacts to flips, taps and toolbar menu items. The constructor sets up
 * the paginator and the flip and layout listeners. initialize must then run to create the adapter,
 * restore saved state, add head and tail pages and subscribe to app, lifecycle, time and feedback
 * streams. destroy removes the layout and flip-state listeners and unsubscribes every collected
 * subscription. Visibility and usage tracking are shared state: begin and startSession open a
 * viewing session once, and endSession closes it once, sending a viewed event from usageTracker
 * and then replacing it.
 */
package flipboard.gui.section

import android.content.Intent
import android.database.DataSetObserver
import android.os.Bundle
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.util.Pair
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.ContentDrawerTabletActivity
import flipboard.activities.FlipboardActivity
import flipboard.activities.PageFragment
import flipboard.activities.SearchTabletActivity
import flipboard.activities.SettingsDensityActivity
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.gui.Toaster
import flipboard.gui.board.ContentGuide
import flipboard.gui.board.SectionMagazineActions
import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.FeedItem
import flipboard.model.Invite
import flipboard.model.utils.ConversionHelper
import flipboard.service.Account
import flipboard.service.AdManager
import flipboard.service.ConfigAccess
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.SectionSyncer
import flipboard.service.User
import flipboard.toolbox.ActivityTracker
import flipboard.toolbox.RxUtils
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.usage.UsageTracker
import flipboard.util.CrashReporter
import flipboard.util.FlipLog
import flipboard.util.HappyUserManager
import flipboard.util.RxBindings
import flipboard.util.Navigator
import flipboard.util.FlipboardUtils
import flipboard.util.SocialActions
import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * showHeader, showFooter and showFollowDiscovery are only passed on to the adapter. shouldLoadMore
 * goes to the paginator, and headerItem becomes the paginator's header page. getActivity is called
 * each time an activity is needed, and most steps skip their work when it returns null.
 */
class SectionView(
        originalNavFrom: String,
        private val showFollowDiscovery: Boolean,
        val section: Section,
        private val activityHost: PageFragment?,
        private val showHeader: Boolean,
        private val showFooter: Boolean,
        shouldLoadMore: Boolean,
        headerItem: SectionPageGroup?,
        private val getActivity : () -> FlipboardActivity?) : Toolbar.OnMenuItemClickListener, View.OnClickListener {

    /**
     * Shorthand form: passes showHeader = true, shouldLoadMore = false and no headerItem, so the
     * session begins as soon as initialize runs.
     */
    constructor(originalNavFrom: String,
                showFollowDiscovery: Boolean,
                section: Section,
                activityHost: PageFragment?,
                showFooter: Boolean,
                getActivity: () -> FlipboardActivity?)
            : this(originalNavFrom, showFollowDiscovery, section, activityHost, true, showFooter, false, null, getActivity)

    /**
     * Assigned in init before any listener is registered. Every listener reads this property at
     * the moment it runs rather than capturing the instance.
     */
    var paginator: SectionPaginator

    /**
     * Null until initialize runs. Until then the paginator callback and the scrubber's right-label
     * tap do nothing.
     */
    private var adapter: SectionViewAdapter? = null
    /**
     * Read only inside initialize, so it must be set before that call for the pull-to-refresh head
     * page to be added.
     */
    var needsPullToRefresh: Boolean = false
    /**
     * Set by the header-title click handler to the view that was used, or null when no header
     * title was found.
     */
    var lastClickedView: View? = null

    /**
     * True between begin and maybeHideSectionInfoPage. It gates the app start and stop handling,
     * decides whether a page change starts a new session, and decides whether destroy ends one.
     */
    private var sectionVisible: Boolean = false
    private val navFrom: String = originalNavFrom
    private val navBundle: Bundle
    /**
     * Every Rx subscription made by this class is collected here so destroy can unsubscribe them
     * all in one pass.
     */
    private val subscriptions = ArrayList<Subscription>()

    /**
     * Set only on tablets and null on phones, so every use goes through a safe call.
     */
    private val scrubber: SectionScrubber?
    val contentView : View
    /**
     * pageView and pager below both hold the same flipView instance; the two names are used
     * interchangeably.
     */
    val pageView: FlipView
    val pager: FlipView
    /**
     * Registered on the pager in init and removed again in destroy.
     */
    private val pageChangeListener: FlipView.FlipStateListener
    /**
     * Added to the pager's view tree in initialize and removed in destroy.
     */
    private val layoutListener: ViewTreeObserver.OnGlobalLayoutListener

    /**
     * compareAndSet makes session start and end happen once each: startSession acts only on false
     * to true, and endSession only on true to false. Repeated calls from page changes, IO-thread
     * app events or destroy therefore submit one enter event and one viewed event per session.
     */
    private val sessionStarted = AtomicBoolean(false)
    /**
     * Replaced by a fresh tracker each time a session ends, so tap, flip and seen counts start
     * from zero for the next session.
     */
    var usageTracker = SectionViewTracker()

    /**
     * Source reported for the current session. It starts as navFrom and is replaced by
     * endSession's argument afterwards; for example, after the app is stopped the next session
     * reports "background".
     */
    private var currentNavFrom: String

    init {
        navBundle = Bundle(1).apply { putString("flipboard_nav_from", "layout") }
        currentNavFrom = navFrom
        // The section's messages (an invite in its feed) are listened for before the paginator
        // starts the first fetch, so a quick answer is not missed.
        getActivity()?.let { activity ->
            val sectionChanges = section.messageSubject
            // Messages are moved to the main thread before the handler runs. Only InviteReceived
            // is acted on; every other message type is ignored.
            val sectionChangeSubscription = RxBindings.bind(sectionChanges.observeOn(AndroidSchedulers.mainThread()), activity)
                    .subscribe(Action1<Section.SectionMessage> { message ->
                        if (message is Section.SectionMessage.InviteReceived) {
                            showAcceptInviteConfirm(activity, this.section, message.invite as Invite)
                        }
                    })
            subscriptions.add(sectionChangeSubscription)
        }
        // The callback pushes each new page-group list into the adapter and notifies it. Lists
        // delivered before initialize creates the adapter are not pushed anywhere.
        paginator = SectionPaginator(section, { groups ->
            adapter?.let {
                it.groups = groups
                it.notifyChanged()
            }
        }, shouldLoadMore, getActivity)
        paginator.headerItem = headerItem
        val activity = getActivity()
        val flipView: FlipView
        val root: View
        // Tablets get a layout that holds both the flip view and the scrubber, kept in step in
        // both directions. Phones use a bare FlipView as the root view, with no scrubber.
        if (FlipboardManager.instance.isTablet) {
            root = View.inflate(activity, R.layout.section_with_scrubber, null)
            flipView = root.findViewById<View>(R.id.section_view_flipview) as FlipView
            scrubber = root.findViewById<View>(R.id.section_view_scrubber) as SectionScrubber

            // Each page change moves the scrubber marker. Scrubber drags flip without animation,
            // and the left label jumps to page 0 with animation.
            flipView.addOnPageChangeListener(FlipView.PageChangeListener { position, _ -> scrubber?.setPosition(position) })
            scrubber?.setScrubberListener(ScrubberPageListener(flipView))
            scrubber?.setLeftLabelClick(LeftLabelClickListener(flipView))
            // The right label jumps to the last page, count - 1; with 10 pages it flips to index
            // 9. It does nothing until initialize sets the adapter.
            scrubber?.setRightLabelClick(View.OnClickListener {
                adapter?.let {
                    flipView.flipToItem(it.count - 1, true)
                }
            })
        } else {
            flipView = FlipView(activity)
            root = flipView
            scrubber = null
        }
        this.contentView = root
        flipView.setOffscreenPageLimit(2)
        pageView = flipView
        pager = flipView

        // Runs on every flip state change. The IDLE state does all per-page bookkeeping; the
        // FLIPPING state only notifies HappyUserManager.
        pageChangeListener = FlipView.FlipStateListener { state ->

            // Once flipping settles, log the landed page, its ad and item impressions
            if (state == FlipView.FlipState.IDLE) {
                val sectionPaginator = paginator
                val currentItem = pageView.currentItem

                if (paginatorMetrics.enabled) {
                    paginatorMetrics.info("Landed on page " + currentItem)
                }
                // An index past the paginator's list yields no group; for example, currentItem 5
                // with 5 groups. Ad and impression logging are then skipped, but the steps from
                // onPageIdle onward still run.
                val group = if (currentItem < sectionPaginator.items.size) sectionPaginator.items[currentItem] else null
                if (group != null) {
                    // Ad lookup order: the group's ad source first, then the first page item that
                    // carries a flintAd, and only then the franchise item's flintAd.
                    var ad: Ad? = group.adSource?.ad
                    if (ad == null) {
                        // Fall back to an ad carried by one of the page's items
                        for (item in sectionPaginator.items[currentItem].items) {
                            if (item.flintAd != null) {
                                ad = item.flintAd
                                if (ad != null) {
                                    break
                                }
                            }
                        }
                        if (ad == null && sectionPaginator.items[currentItem].franchise != null) {
                            ad = sectionPaginator.items[currentItem].franchise?.item?.flintAd
                        }
                    }
                    if (paginatorMetrics.enabled) {
                        paginatorMetrics.info("Ad here: " + ad?.ad_id)
                    }
                    // Reports the landed page index, its ad (which may be null) and the group's
                    // item count to the paginator's ad manager.
                    sectionPaginator.adManager.onPageLanded(currentItem, ad, group.items.size, null)
                    // Each pagebox item that has an impression value, and the pagebox itself, get
                    // an IMPRESSION event each time the pager settles idle on this page. Coming
                    // back to the page tracks them again.
                    val pagebox = group.pagebox
                    if (pagebox != null) {
                        pagebox.getItems()?.let {
                            for (item in it.filter { it.impressionValue != null }) {
                                AdManager.trackImpression(item.impressionValue, AdManager.AdEvent.IMPRESSION, null)
                            }
                        }
                        pagebox.impressionValue?.let {
                            AdManager.trackImpression(it, AdManager.AdEvent.IMPRESSION, null)
                        }
                    }
                }
                sectionPaginator.onPageIdle()

                // Follow discovery is offered only after the configured interval, given in seconds
                // and converted to milliseconds, has passed since it was last shown. For example,
                // with an interval of 3600 and a last showing at time T, injection is tried again
                // only once the clock passes T + 3,600,000 ms.
                if (System.currentTimeMillis() > sectionPaginator.section.meta.lastShownFollowDiscoveryTimeMillis + TimeUnit.SECONDS.toMillis(ConfigAccess.getConfigSetting().FollowDiscoveryInjectionMinimumRefreshInterval.toLong())) {
                    sectionPaginator.injectFollowDiscovery(currentItem)
                }
                // Requested on every idle state, in addition to the near-end check in the
                // page-change listener below.
                sectionPaginator.fetchMoreIfNeeded()

                // The end-of-feed event fires once per paginator: only on the last page, with
                // nothing left ungrouped and no load in progress. endOfFeedReported then blocks any
                // repeat.
                if (!sectionPaginator.endOfFeedReported && currentItem == sectionPaginator.items.size - 1 && sectionPaginator.ungroupedItems.isEmpty() && !sectionPaginator.section.isRefreshing) {
                    val event = UsageTracker.sectionEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.end_of_feed, sectionPaginator.section)
                    event.set(UsageEvent.CommonEventData.page_num, sectionPaginator.items.size)
                    if (sectionPaginator.section.tocSection.feedType == Section.FEED_TYPE_TOPIC &&
                            sectionPaginator.section.meta.rootTopic != null) {
                        event.set(UsageEvent.CommonEventData.section_id, sectionPaginator.section.meta.rootTopic)
                    }
                    // The method is "tap_to_reload" for sections that are not item based and
                    // "never_load_more" for item-based ones. page_num above is the number of page
                    // groups at that moment.
                    event.set(UsageEvent.CommonEventData.method, (if (!sectionPaginator.section.itemBased) "tap_to_reload" else "never_load_more"))
                    var sectionCount = 0
                    // number_items is the count of the current user's sections that are not
                    // hidden.
                    for (sec in FlipboardManager.instance.currentUser.sections) if (!sec.hidden) sectionCount++
                    event.set(UsageEvent.CommonEventData.number_items, sectionCount)
                    event.submit()
                    sectionPaginator.endOfFeedReported = true
                }
            }

            if (state == FlipView.FlipState.FLIPPING) {
                HappyUserManager.emitUpdate()
            }
        }
        pager.addFlipStateListener(pageChangeListener)

        // A mutable holder captured by the page-change listener, so it can remember the previously
        // shown page view between calls. It starts with the pager's view at construction time.
        val currentViewRef = object {
            var value: View? = pager.currentView
        }

        pager.addOnPageChangeListener(FlipView.PageChangeListener { position, fromSwipe ->

            val prev = currentViewRef.value
            if (prev != null) {
                FlipboardUtils.propagateFlipViewState(prev, false)
            }
            val currentView = flipView.currentView
            FlipboardUtils.propagateFlipViewState(currentView, true)
            currentViewRef.value = currentView
            val sectionPaginator = paginator
            // pageIndex is set first, and only then is the paginator told about the selection and
            // the finished page change.
            sectionPaginator.pageIndex = position
            sectionPaginator.onPageSelected(position)
            sectionPaginator.afterPageChange()

            // The && short-circuits, so consumeRatePending is not called on page 0 and a pending
            // rating prompt is kept for a later page.
            if (position > 0 && HappyUserManager.consumeRatePending()) {
                // show one-time synthetic "rate me" card at front of stream
                val item = FeedItem()
                item.type = FeedItem.TYPE_RATE_ME
                // The current time in the id keeps each synthetic card's id distinct.
                item.id = "synthethic-rate-me-" + System.currentTimeMillis()

                // Put in front of the items already waiting to be grouped, so it lands on the next
                // page built rather than after them.
                sectionPaginator.setUngroupedItems(listOf(item) + sectionPaginator.ungroupedItems)

                // make sure it doesn't get shown again
                val editor = FlipboardManager.instance.preferences.edit()
                // Stores the current launch count and time under HappyUserManager's rate keys.
                editor.putInt(HappyUserManager.rateLaunchKey, FlipboardManager.instance.launchCount)
                        .putLong(HappyUserManager.rateTimeKey, System.currentTimeMillis())
                        .apply()
            }

            // Load more if we're near the end of the stream
            if (sectionPaginator.items.size - sectionPaginator.pageIndex <= 2) {
                // Worked example: with 10 groups, page index 8 leaves 2 pages, so a fetch is
                // requested; page 7 leaves 3, so it is not.
                sectionPaginator.fetchMoreIfNeeded()
            }
            // the header page ends the current viewing session
            if (position == 0 && paginator.headerItem != null) {
                // Flipping back to the header page hides the section and ends the session, with
                // navFrom as the next session's source. Flipping forward again restarts it through
                // begin.
                maybeHideSectionInfoPage()
            } else {
                // The first page change after the header, or after the section was hidden, logs an
                // enter event and then restores visibility and the session.
                if (!sectionVisible) {
                    val event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general)
                    event.set(UsageEvent.CommonEventData.type, "favorite_section")
                    event.set(UsageEvent.CommonEventData.method, if (fromSwipe) " swipe" else "tap")
                    event.submit()
                    begin()
                }

                // Every page change outside the header counts as a flip. The adapter's callback,
                // passed in initialize, also increments flipCount.
                usageTracker.flipCount++
                // Gather the feed items that are currently entering view.
                val groups = paginator.items
                // getOrNull keeps an out-of-range position from throwing. Only REGULAR pages add
                // their items, and seenItems' size is later reported as number_items.
                val pageGroup = groups.getOrNull(position)
                if (pageGroup?.pageType == SectionPageGroup.PageType.REGULAR) {
                    usageTracker.seenItems.addAll(pageGroup!!.items)
                }
            }

        })

        // Fires on every layout pass but acts only when the flip view's size differs from the size
        // the paginator last stored, for example after rotation. It stores the new size and runs
        // PaginateAction when an empty Observable passed through RxUtils.schedule completes.
        layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val sectionPaginator = paginator
            val width = pageView.width
            val height = pageView.height
            if (sectionPaginator.width != width || sectionPaginator.height != height) {
                sectionPaginator.width = width
                sectionPaginator.height = height
                RxUtils.schedule(Observable.empty<Any>())
                        .doOnCompleted(SectionPaginator.PaginateAction(sectionPaginator))
                        .subscribe()
            }
        }
    }

    /**
     * Must run after construction and before the section is used. It creates the adapter, restores
     * paginator state from the bundle made by saveState (or from nothing when bundle is null),
     * attaches the adapter to the pager, adds head and tail pages, and registers the long-lived
     * subscriptions. It does nothing at all if getActivity returns null.
     */
    fun initialize(bundle: Bundle?) {
        // Header-title click handler. It picks a guide by section kind in a fixed order: own
        // magazine, magazine, board, header guide, profile, then topic as the fallback. Hidden
        // sections get no reaction.
        val listener = View.OnClickListener { clickedView ->
            var clicked: View? = clickedView
            val sectionView = this
            if (!sectionView.section.hidden) {
                // With a null view, the current page's header title is looked up instead. If that
                // is not found, no guide opens, but lastClickedView is still set to null.
                if (clicked == null) {
                    val currentView = pageView.currentView
                    clicked = currentView?.findViewById(R.id.header_title_view)
                }
                val activity = getActivity()
                if (clicked != null && activity != null) {
                    if (sectionView.section.isOwnMagazine()) {
                        ContentGuide.showMagazineEditGuide(activity, sectionView.section, UsageEvent.MethodEventData.content_guide, "fast_section_switcher")
                    } else if (sectionView.section.isMagazine()) {
                        ContentGuide.showMagazineGuide(activity, sectionView.section, FlipboardManager.instance.currentUser.findMagazine(sectionView.section.remoteId), "fast_section_switcher")
                    } else if (sectionView.section.isBoard()) {
                        ContentGuide.showContentGuide(activity, sectionView.section, UsageEvent.MethodEventData.content_guide, "fast_section_switcher")
                    } else if (sectionView.section.usesHeaderGuide()) {
                        ContentGuide.showHeaderGuide(activity, sectionView.section, "fast_section_switcher")
                    } else if (sectionView.section.isProfile()) {
                        ContentGuide.showProfileGuide(activity, sectionView.section, "fast_section_switcher")
                    } else {
                        ContentGuide.showTopicGuide(activity, sectionView.section, "fast_section_switcher")
                    }
                }
                sectionView.lastClickedView = clicked
            }
        }

        getActivity()?.let { activity ->
            val sectionAdapter = SectionViewAdapter(
                    activity,
                    this.section,
                    this,
                    this,
                    listener,
                    { usageTracker.flipCount++ },
                    currentNavFrom,
                    showFollowDiscovery,
                    showHeader,
                    showFooter,
                    usageTracker)
            adapter = sectionAdapter
            val sectionPaginator = paginator
            // restoreState is called even for a fresh start, with null, and always before the
            // adapter is attached to the pager.
            var paginatorState: Bundle? = null
            if (bundle != null) {
                paginatorState = bundle.getBundle("paginator")
                if (paginatorState != null) {
                    // Leaves a crash breadcrumb naming the section whose state is being restored.
                    FlipboardManager.instance.crashInfo.breadcrumbs.add("restore_state_for_" + section.remoteId)
                }
            }
            sectionPaginator.restoreState(paginatorState)
            pager.setAdapter(sectionAdapter)

            if (bundle != null) {
                val pageIndex = bundle.getInt("section_page_index")
                // The saved index is applied only if the adapter already has enough pages; index 4
                // needs a count of at least 5. Otherwise a non-fatal report is sent and the pager
                // keeps its default page.
                if (sectionAdapter.count > pageIndex) {
                    pageView.setCurrentItem(pageIndex)
                } else {
                    CrashReporter.reportNonFatal(IllegalStateException("Restored page index doesn't exist"), "Index was $pageIndex, but adapter size was ${sectionAdapter.count}")
                }
            }

            // Head page above the first page. Dragging past pullThreshold sets willRefresh, and
            // releasing past it triggers an automatic section refresh.
            if (this.needsPullToRefresh) {
                val view = LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh, pager, false)
                val refreshPage = view as PullToRefreshPage

                pager.setHeadView(refreshPage, object : FlipView.PageDragListener {
                    override fun onDrag(overFlip: Float) {
                        refreshPage.willRefresh = overFlip > pullThreshold()
                    }

                    override fun onRelease(overFlip: Float) {
                        if (overFlip > pullThreshold()) {
                            FeedUpdater.refreshSectionAuto(this@SectionView.section, false)
                        }
                    }
                })
            }

            // Footer page: pull to load more in on-demand mode, otherwise a plain background
            if (FlipboardManager.instance.networkManager.isOndemandMobile()) {
                // On-demand mobile networks get a pull-to-load-more tail page. Releasing past the
                // threshold requests the next page and, if the paginator has one, flips forward
                // one page.
                val view = LayoutInflater.from(activity).inflate(R.layout.pull_to_load_more, pager, false)
                val loadMorePage = view as PullToRefreshPage
                loadMorePage.stateNotOverFlipTextId = R.string.flip_up_to_load_more
                loadMorePage.stateOverFlipTextId = R.string.release_to_load_more

                pager.setTailView(loadMorePage, object : FlipView.PageDragListener {
                    override fun onDrag(overFlip: Float) {
                        loadMorePage.willRefresh = overFlip > pullThreshold()
                    }

                    override fun onRelease(overFlip: Float) {
                        if (overFlip > pullThreshold()) {
                            FeedUpdater.loadNextPage(section)

                            if (paginator.hasNextPage()) {
                                pager.flipToItem(pager.currentItem + 1, true)
                            }
                        }
                    }
                })
            } else {
                // Elsewhere the tail is a plain dark view with no drag listener, so dragging past
                // the last page does nothing.
                val view = View(activity)
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.background_material_dark))
                pager.setTailView(view, null)
            }

            // The scrubber's page count is set now and again on every adapter data change.
            scrubber?.setNumberOfPages(sectionAdapter.count)
            sectionAdapter.registerDataSetObserver(object : DataSetObserver() {
                override fun onChanged() {
                    scrubber?.setNumberOfPages(sectionAdapter.count)
                }
            })

            // Registered here rather than in init; destroy removes it.
            pager.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            val appStateEvents = ActivityTracker.observeEvents()
            // App start and stop events are handled on an IO thread. The atomic sessionStarted
            // flag keeps start and end from running twice when they overlap with main-thread
            // calls.
            val appStateSubscription = appStateEvents.observeOn(Schedulers.io())
                    .doOnNext(Action1<ActivityTracker.ActivityEvent> { event ->
                        // Only handle events if the section is actually visible
                        if (this@SectionView.sectionVisible) {
                            if (event is ActivityTracker.ActivityEvent.ActivityStarted) {
                                startSession()
                            } else if (event is ActivityTracker.ActivityEvent.ActivityStopped) {
                                endSession("background")
                            }
                        }
                    }).subscribe()
            subscriptions.add(appStateSubscription)
            // With a header page, the session starts only when the user flips past page 0.
            if (paginator.headerItem == null) {
                // no header, so go ahead and begin
                begin()
            }

            // Pause stores pausedAt and isPaused on the current tracker. endSession resumes a
            // tracker that is still paused before reading its elapsed time. All other lifecycle
            // events are ignored.
            val lifecycleSubscription = activity.lifecycle().doOnNext(Action1<ActivityEvent> { lifecycleEvent ->
                if (lifecycleEvent != null) {
                    when (lifecycleEvent) {
                        ActivityEvent.PAUSE -> {
                            val tracker = usageTracker
                            tracker.pausedAt = SystemClock.elapsedRealtime()
                            tracker.isPaused = true
                        }

                        ActivityEvent.RESUME -> usageTracker.resume()

                        else -> {
                        }
                    }
                }
            }).subscribe()
            subscriptions.add(lifecycleSubscription)

            // Time reported through the shared tracker stream for a matching section is added to
            // extraTimeSpent, which endSession adds to the elapsed time.
            val timeSpentSubscription = SectionViewTracker.trackers.observe()
                    .filter(Func1<SectionItemState, Boolean> { it.section.matches(section) })
                    .doOnNext(Action1<SectionItemState> { timeEvent ->
                        usageTracker.extraTimeSpent += timeEvent.timestamp
                    })
                    .subscribe()
            subscriptions.add(timeSpentSubscription)

            // Any feedback other than unmuting a source on a group item removes every page whose
            // franchise item has that id, requests more content if needed and shows a toast. For
            // example, hiding g1 drops pages whose franchise item id is g1; pages without a
            // franchise stay, because null never equals the id.
            val hiddenItemSubscription = FlipboardManager.instance.currentUser
                    .messageBus.observe().doOnNext(Action1<User.FeedbackEvent> { userEvent ->
                        if (userEvent.reason != User.FeedbackReason.UNMUTED_SOURCE) {
                            if (userEvent.item.isGroup) {
                                userEvent.item.id?.let {
                                    val sectionPaginator = paginator
                                    sectionPaginator.setItems(sectionPaginator.items.filterNot { group -> it == group.franchise?.item?.id })
                                    sectionPaginator.fetchMoreIfNeeded()

                                    val hostActivity = sectionPaginator.getActivity()
                                    if (hostActivity != null) {
                                        Toaster.showTextToast(hostActivity, hostActivity.getString(R.string.hidden_item_text_hidden))
                                    }
                                }
                            }
                        }
                    }).subscribe()
            subscriptions.add(hiddenItemSubscription)
        }
    }

    fun onPageboxClick(view : View){
        println("Clicked $view")
    }

    /**
     * Item tap handler. The view's tag must hold the FeedItem. Taps are ignored while clicks are
     * disabled, when the tag is null, and when the item is a section cover.
     */
    override fun onClick(view: View) {
        if (FlipboardManager.instance.clicksDisabled()) {
            return
        }

        val tag = view.tag as FeedItem?
        if (tag == null || tag.isSectionCover) {
            viewFragmentLog.info("View had a null tag or item is section cover, can't handle click")
            return
        }

        // Opens the item with the full page list and the ad manager's shown-page count, then
        // counts the tap. If the item belongs to a group with a flintAd, it also reports an ad
        // click. Nothing is counted when no activity is available.
        getActivity()?.let { activity ->
            openItem(tag, section, paginator.items, paginator.adManager.pagesShown, activity, false, view)

            usageTracker.tapCount++
            val parentGroup = tag.parentGroup
            if (parentGroup != null) {
                val flintAd = parentGroup.flintAd
                if (flintAd != null) {
                    AdManager.trackAdClick(flintAd.click_value, flintAd.click_tracking_urls, flintAd)
                }
            }
        }
    }

    /**
     * Marks the section visible for this view and for the paginator, then starts a session if none
     * is running.
     */
    fun begin() {
        sectionVisible = true
        paginator.setSectionVisible(true)
        startSession()
    }

    /**
     * Only the call that moves sessionStarted from false to true does anything. It stamps
     * startTime, submits a section enter event with currentNavFrom, and logs section_enter to
     * analytics, adding the title and feed type only when they are present.
     */
    fun startSession() {
        if (sessionStarted.compareAndSet(false, true)) {
            val tracker = usageTracker
            tracker.startTime = SystemClock.elapsedRealtime()

            val event = UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.enter, section)
            event.set(UsageEvent.CommonEventData.nav_from, currentNavFrom)
            event.submit()

            val analytics = FlipboardManager.instance.analytics
            val bundle = Bundle()
            bundle.putString("item_id", section.remoteId)
            bundle.putString("source", currentNavFrom)
            section.title?.let {
                bundle.putString("item_name", it)
            }
            section.tocSection.feedType?.let {
                bundle.putString("content_type", it)
            }
            analytics.logEvent("section_enter", bundle)
        }
    }

    /**
     * The inverse of begin: it hides the section and ends the session, passing the
     * construction-time navFrom as the next session's source.
     */
    fun maybeHideSectionInfoPage() {
        paginator.setSectionVisible(false)
        sectionVisible = false
        endSession(navFrom)
    }

    /**
     * Only the call that moves sessionStarted from true to false acts. nextSessionNavFrom replaces
     * currentNavFrom only after the event is sent, so the event still carries the old source.
     */
    fun endSession(nextSessionNavFrom: String) {
        if (sessionStarted.compareAndSet(true, false)) {
            val tracker = usageTracker
            // A tracker that is still paused is resumed before its elapsed time is read below.
            if (tracker.isPaused)
                tracker.resume()

            val event = UsageEvent.create(UsageEvent.EventAction.viewed, UsageEvent.EventCategory.section)
            event.set(UsageEvent.CommonEventData.section_id, section.remoteId)
            event.set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
            event.set(UsageEvent.CommonEventData.item_density_override, section.prominenceOverrideType)
            event.set(UsageEvent.CommonEventData.ad_type, section.subtitle)
            event.set(UsageEvent.CommonEventData.referring_section_id, section.description)
            event.set(UsageEvent.CommonEventData.nav_from, currentNavFrom)
            event.set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
            event.set(UsageEvent.CommonEventData.layout_time_spent, tracker.getElapsedTime())
            event.set(UsageEvent.CommonEventData.tap_count, tracker.tapCount)
            event.set(UsageEvent.CommonEventData.number_items, tracker.seenItems.size)
            event.set(UsageEvent.CommonEventData.flip_count, tracker.flipCount)
            // Elapsed time plus time added from the tracker stream. A value outside 0 to 43200000
            // inclusive is left out of the event and counted as an invalid_time_spent_in_section
            // performance report instead, but the event is still submitted.
            val timeSpent = tracker.getElapsedTime() + tracker.extraTimeSpent
            if (timeSpent <= 43200000L && timeSpent >= 0L) {
                event.set(UsageEvent.CommonEventData.time_spent, timeSpent)
            } else {
                FlipLog.MAIN.warn("time_spent in section is too high/low to be accurate")
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "invalid_time_spent_in_section")
            }

            // Paywall status and access level are added only for paywall services.
            if (Account.isPaywallService(section.service)) {
                val user = FlipboardManager.instance.currentUser
                val service = section.service
                event.set(UsageEvent.CommonEventData.partner_paywall_status, user.getEntitlementState(service))
                event.set(UsageEvent.CommonEventData.partner_paywall_access_level, user.paywallAccessLevel(service))
            }

            event.submit()

            // A fresh tracker for the next session, created after the old tracker's numbers were
            // sent.
            usageTracker = SectionViewTracker()
            currentNavFrom = nextSessionNavFrom
            // Clear the per-page flag on every page group
            for (item in paginator.items)
                item.isAdsNeedInit = false
        }
    }

    /**
     * Returns true for every listed id, even when no activity is available and the action is
     * skipped. Unknown ids return false, leaving them unhandled.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // Handle item selection
        when (item.getItemId()) {
            R.id.menu_flip_compose -> {
                UsageTracker.tapFlipEvent("flip_compose").submit()
                val activity = getActivity()
                activity?.let {
                    Navigator.openCompose(it, section.meta.profileSectionLink, section.remoteId)
                }

                return true
            }
            R.id.section_block_user_toggle -> {
                getActivity()?.let {
                    SocialActions.toggleBlockUser(section, it)
                }
                return true
            }
            R.id.section_edit_magazine -> {
                getActivity()?.let {
                    SectionMagazineActions.editMagazine(it, section, UsageEvent.MethodEventData.overflow_menu, "layout")
                }
                return true
            }
            R.id.section_flip_into -> {
                val activity = getActivity() as FlipboardActivity
                // Shortens the section link, then passes a FeedItem built from the section link,
                // with the pair's second value as its sourceURL, to SocialActions.flipInto.
                FlipboardManager.instance.flapClient.shortenSection(activity, section.remoteId, section.title, section.tocSection.getImageUrl(), false).doOnNext(Action1<Any> { result ->
                    val pair = result as Pair<*, *>
                    val link = ConversionHelper.sectionToFeedSectionLink(section, section.tocSection.feedType)
                    link.sourceURL = pair.second as String
                    SocialActions.flipInto(activity, activity.window.decorView, section, FeedItem(link), "layout")
                }).subscribe(EmptyObserver())
                return true
            }
            R.id.section_item_prominence_override -> {
                getActivity()?.let { activity ->
                    val intent = Intent(activity, SettingsDensityActivity::class.java)
                    intent.putExtra("sid", section.remoteId)
                    activity.startActivity(intent)
                }
                return true
            }
            R.id.section_open_content_drawer -> {
                getActivity()?.let { activity -> ContentDrawerTabletActivity.launch(activity, null, "simple_content_guide") }
                return true
            }
            R.id.section_open_search -> {
                // Search opens only on tablets; on phones the menu item is consumed with no
                // action.
                if (FlipboardManager.instance.isTablet) {
                    val intent = Intent(getActivity(), SearchTabletActivity::class.java)
                    getActivity()?.startActivity(intent)
                }
                return true
            }
            R.id.section_remove_self_as_contributor -> {
                getActivity()?.let {
                    confirmRemoveSelfFromContributors(it, section)
                }
                return true
            }
            R.id.section_share_section -> {
                // Sharing goes through ShareSectionCallback, which uses the first value of the
                // same shortenSection pair.
                getActivity()?.let { activity ->
                    RxBindings.bind(FlipboardManager.instance.flapClient
                            .shortenSection(activity, section.remoteId, section.title, section.tocSection.getImageUrl(), false)
                            .doOnNext(ShareSectionCallback(activity, this)), activity)
                            .subscribe(EmptyObserver())
                }
                return true
            }
            R.id.section_sync_offline -> {
                getActivity()?.let { SectionSyncer(it, listOf(section)).start() }
                return true
            }
            R.id.section_to_top -> {
                pageView.flipToItem(0, true)
                return true
            }
            else -> return false
        }

    }

    /**
     * Returns null when the paginator cannot save its state. Otherwise it returns a bundle with
     * the keys "paginator" and "section_page_index", which initialize reads back.
     */
    fun saveState(): Bundle? {
        // save instance
        FlipboardManager.instance.crashInfo.breadcrumbs.add("save_state_for_" + section.remoteId)
        if (paginator.canSaveState()) {
            val bundle = Bundle()
            bundle.putBundle("paginator", paginator.saveState())
            bundle.putInt("section_page_index", pageView.currentItem)
            return bundle
        }
        return null
    }

    /**
     * Discards the pending ad and cancels the paginator's load first, then removes the layout and
     * flip-state listeners and unsubscribes every collected subscription.
     */
    fun destroy() {
        val sectionPaginator = paginator
        if (paginatorMetrics.enabled) {
            paginatorMetrics.info("Destroying paginator $sectionPaginator")
        }
        sectionPaginator.adManager.discardPendingAd()
        sectionPaginator.loadSubscription?.unsubscribe()
        sectionPaginator.loadSubscription = null

        pager.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        pager.removeFlipStateListener(pageChangeListener)
        for (subscription in subscriptions) {
            subscription.unsubscribe()
        }
        // Clearing the list means a second destroy call has no subscriptions left to unsubscribe.
        subscriptions.clear()

        // The session is ended only while the section is visible; sessionStarted still prevents a
        // second viewed event.
        if (sectionVisible) {
            maybeHideSectionInfoPage()
        }
    }
}
