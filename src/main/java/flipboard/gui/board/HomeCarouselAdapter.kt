/*
 * Drives the home carousel pager: it builds its pages, makes their views, and reacts as the user
 * swipes between them. setSections builds the page list as a profile page, the cover stories
 * section, one page per given section, and a creator page last, then asks the pager to refresh.
 * The pager calls instantiateItem and destroyItem to make and release the views for each page
 * type. getItemPosition then matches each surviving view to its new index by section remote id, so
 * section views are kept when sections are reordered. The adapter also listens to the pager's page
 * changes to move the header and sliding titles, show a profile hint popover, and update the
 * creator page's progress. Actions queued in pendingActions run only after a non-empty section
 * list arrives.
 */
package flipboard.gui.board

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.trello.rxlifecycle.android.ActivityEvent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.util.FlipboardUtils
import flipboard.homecarousel.CarouselExperiment
import flipboard.flip.FlipView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.PopoverWindow
import flipboard.gui.DismissSubscriber
import flipboard.gui.board.BoardHeaderType as CarouselPage
import flipboard.gui.board.BoardHeaderType.CreatorHeaderType
import flipboard.gui.board.BoardHeaderType.ProfileHeaderType
import flipboard.gui.board.BoardHeaderType.SectionHeaderType as SectionCarouselPage
import flipboard.gui.lazyDimen
import flipboard.gui.section.SectionGroupBuilder
import flipboard.gui.section.SectionView
import flipboard.io.FavoritesManager
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.sectionTitleBus
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.HintUsageTracker
import flipboard.service.Section
import flipboard.toolbox.AndroidUtil
import flipboard.toolbox.ActivityTracker
import flipboard.toolbox.clamp
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.OnboardingPrefs
import flipboard.util.FirstLaunchHelper2
import flipboard.util.bindToActivity
import flipboard.util.bindToView
import flipboard.util.getActivity
import flipboard.util.warnThrowable
import rx.functions.Action1
import rx.functions.Func1
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * onSectionOpenListener receives a section and a value from 0 to 1; a section resting on its first
 * page reports 1.
 */
class HomeCarouselAdapter(
        val activity: FlipboardActivity,
        viewPager: ViewPager,
        private val headerView: HomeCarouselHeaderView,
        val slidingTitleLayout: SlidingTitleLayout,
        private var onCreateBoardClickListener: (TopicInfo) -> Unit,
        val onSectionOpenListener: (Section, Float) -> Unit
) : PagerAdapter(), ViewPager.OnPageChangeListener, SlidingTitleElements {

    /**
     * Each page carries its adapter index, which getItemPosition compares with the new index to
     * decide whether the page moved.
     */
    var pages = listOf<CarouselPage>()
    /**
     * Maps each adapter position to its live view. setSections clears it, getItemPosition refills
     * it for views that survive, instantiateItem adds new views, and destroyItem removes them.
     */
    private val pageViews = SparseArray<View>()

    /**
     * Lazily resolved pixel sizes. The header height and bottom margin are used to pad the creator
     * page and, with the title bar height, to place the refresh spinner.
     */
    private val headerHeight by activity.lazyDimen(R.dimen.home_carousel_header_height)
    private val headerBottomMargin by activity.lazyDimen(R.dimen.home_carousel_header_bottom_margin)
    private val titleBarHeight by activity.lazyDimen(R.dimen.home_carousel_title_bar_height)
    private val titleOffset by activity.lazyDimen(R.dimen.home_carousel_sliding_title_offset)

    /**
     * Remote ids of the user's sections, not including cover stories; the title bus subscription
     * only reacts to these.
     */
    private var sectionIds = emptyList<String>()
    /**
     * Callbacks held until setSections receives a non-empty list, then run once through
     * FlipboardManager.runWhenReady and cleared.
     */
    var pendingActions = emptyList<() -> Unit>()
    var pendingActionsRun = false

    /**
     * Last selected pager position; onPageSelected uses it to deactivate the page being left.
     */
    var currentPosition = 0
    /**
     * Holds the FlipView of a section that has been flipped past its first page, and is null while
     * every section sits on its cover. It is shared across all section pages.
     */
    var activeFlipView: FlipView? = null
    /**
     * Set when the profile page view is created and cleared when it is destroyed, so it is null
     * while that page is off-screen.
     */
    var headerPage: ProfilePageView? = null
    /**
     * Set and cleared like headerPage, for the creator page; onPageScrolled reads its text scale,
     * header offset and progress.
     */
    var findPassionPage: BoardCreatorView? = null
    /**
     * Position and saved bundle for one section page. instantiateItem uses it once, when the page
     * at that position is created, and then sets it to null.
     */
    var savedState: Pair<Int, Bundle>? = null


    /**
     * Passes only DESTROY events, so the subscription in init reacts solely to the activity being
     * destroyed.
     */
    internal object DestroyFilter : Func1<ActivityEvent, Boolean> {
        override fun call(event: ActivityEvent): Boolean {
            return event == ActivityEvent.DESTROY
        }
    }

    /**
     * The pager keeps two pages on each side alive. The empty setSections call builds only the
     * three fixed pages, so count is 3 before real sections arrive, and it does not flush
     * pendingActions.
     */
    init {
        slidingTitleLayout.setPager(viewPager)
        viewPager.offscreenPageLimit = 2
        viewPager.addOnPageChangeListener(this)
        setSections(emptyList())

        // Title changes for shown sections are debounced by 200 ms, so a burst of renames rebuilds
        // the sliding titles only once, on the main thread. The subscription is bound to the
        // activity.
        sectionTitleBus.observe()
                .filter(Func1<TocSection, Boolean> { section -> sectionIds.contains(section.remoteid) })
                .debounce(200L, TimeUnit.MILLISECONDS)
                .observeOnMainThread()
                .doOnNext(Action1<TocSection> { slidingTitleLayout.setElements(this) })
                .bindToActivity(activity)
                .subscribe()

        // When the activity is destroyed, every section view still attached to a page is
        // destroyed; first() ends the subscription after that single event.
        activity.lifecycleEvents()
                .filter(DestroyFilter)
                .doOnNext(Action1<ActivityEvent> {
                    for (page in pages) {
                        if (page is SectionCarouselPage) {
                            page.sectionView?.destroy()
                        }
                    }
                })
                .first()
                .subscribe()
    }

    /**
     * Rebuilds the page list. With two sections A and B, A gets value 2, B gets 3, and the creator
     * page gets 4, for a count of 5, because each value is the list size when the page is added.
     * Since the cover stories page always comes second, these values do not depend on
     * profilePageIndex.
     */
    fun setSections(sectionList: List<Section>) {
        if (carouselLog.enabled) {
            carouselLog.debug("[setFavorites] ${sectionList.map { section -> section.title }}")
        }
        // The extra capacity of 3 covers the profile, cover stories and creator pages.
        val newPages = ArrayList<CarouselPage>(sectionList.size + 3)
        newPages.add(ProfileHeaderType(profilePageIndex))
        newPages.add(SectionCarouselPage(coverStoriesPageIndex, FlipboardManager.instance.currentUser.coverStoriesSection))
        sectionList.forEach { section -> newPages.add(SectionCarouselPage(newPages.size, section)) }
        // Only the passed sections are recorded, so title updates for cover stories are filtered
        // out.
        sectionIds = sectionList.map { section -> section.tocSection.remoteid }
        newPages.add(CreatorHeaderType(newPages.size))
        pages = newPages
        if (carouselLog.enabled) {
            carouselLog.debug("               -> $pages")
        }
        slidingTitleLayout.setElements(this)
        // pageViews is emptied before notifyDataSetChanged because the pager then calls
        // getItemPosition for each existing view, which puts the views that survive back at their
        // new positions.
        pageViews.clear()
        notifyDataSetChanged()

        // Run all the pending actions.
        if (!sectionList.isEmpty()) {
            // The current list is captured before the field is reset, so actions queued after this
            // point wait for the next non-empty setSections call.
            val pending = pendingActions
            // The callbacks run later, once the manager is ready, not during this call.
            FlipboardManager.instance.runWhenReady(Runnable(RunAllCallbacks(pending)))
            pendingActions = emptyList()
            pendingActionsRun = true
        }
    }

    /**
     * Invokes the callbacks in list order; an exception thrown by one stops the ones after it from
     * running.
     */
    internal class RunAllCallbacks(val callbacks: List<() -> Unit>) : () -> Unit {
        override fun invoke() {
            for (callback in callbacks) {
                callback()
            }
        }
    }

    /**
     * The last position is always the creator page, because setSections appends it last.
     */
    fun isLastPosition(position: Int): Boolean {
        return position == count - 1
    }

    override fun getCount(): Int = pages.size

    /**
     * Every root view is tagged with its page object, and that view is also returned as the page
     * key. destroyItem and getItemPosition rely on this to get the page back from the view.
     */
    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val carouselPage = pages[position]
        val page: View = when (carouselPage) {
            is ProfileHeaderType -> {
                val profilePageView = ProfilePageView(container.context)
                profilePageView.tag = carouselPage
                container.addView(profilePageView)
                headerPage = profilePageView
                profilePageView
            }
            is CreatorHeaderType -> {
                val creatorPageView = BoardCreatorView(activity, onCreateBoardClickListener)
                val wrapper = FrameLayout(container.context)
                wrapper.tag = carouselPage
                // The top padding pushes the creator content below the carousel header and its
                // margin.
                wrapper.setPadding(0, headerHeight + headerBottomMargin, 0, 0)
                wrapper.addView(creatorPageView.root)
                container.addView(wrapper)
                findPassionPage = creatorPageView
                wrapper
            }
            is SectionCarouselPage -> {
                // Begin setting up a new section.
                val sectionView = SectionView(
                        "home_carousel",
                        true,
                        carouselPage.section,
                        null,
                        false,
                        false,
                        true,
                        SectionGroupBuilder.createFavoriteCoverGroup()
                        ) { activity }
                // The view is kept on the page object so destroyItem, the activity-destroy hook,
                // getItemPosition and onPageSelected can reach it.
                carouselPage.sectionView = sectionView

                // Set up pull-to-refresh
                val swipeRefreshLayout = FLSwipeRefreshLayout(container.context)
                swipeRefreshLayout.tag = carouselPage
                swipeRefreshLayout.addView(sectionView.pageView)
                // The spinner starts just below the header, its margin and the title bar, and is
                // pulled down to that base plus the pull-to-refresh offset.
                val baseOffset = headerHeight + headerBottomMargin + titleBarHeight
                swipeRefreshLayout.setProgressViewOffsets(
                        baseOffset,
                        baseOffset + activity.resources.getDimensionPixelOffset(R.dimen
                                .home_carousel_pull_to_refresh_offset)
                )
                swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)
                // The page object is passed in, so the refresh reads the section from that page
                // when it fires.
                swipeRefreshLayout.setOnRefreshListener(HomeCarouselAdapter.PullRefreshListener(carouselPage))
                // The section's fetch events toggle the spinner; load-more fetches are filtered
                // out so paging in more items does not show it. The subscription ends with the
                // refresh layout.
                carouselPage.section.fetchEvents.observe()
                        .bindToView(swipeRefreshLayout)
                        .filter(HomeCarouselAdapter.NotLoadingFilter)
                        .observeOnMainThread()
                        .subscribe(HomeCarouselAdapter.RefreshStateListener(swipeRefreshLayout))
                container.addView(swipeRefreshLayout)

                // Set up back button action.
                carouselPage.listener = HomeCarouselAdapter.BackToFirstPageHandler(sectionView)
                // The listener is kept on the page so destroyItem can remove it from the activity.
                activity.addOnBackPressedListener(carouselPage.listener)
                // Report how far the section has been opened past its first page.
                sectionView.pageView.addPageScrollListener(object : FlipView.PageScrollListener {
                    override fun onPageScroll(offset: Float, fromPosition: Int, toPosition: Int) {
                        // Near-zero and near-one offsets are snapped to exactly 0 and 1. Flipping
                        // from page 0 toward page 1 at offset 0.3 reports 0.7, flipping back
                        // toward page 0 at offset 0.3 reports 0.3, and flips between later pages
                        // report nothing.
                        val alpha = if (offset < 0.001) 0f else if (offset > 0.999) 1f else offset
                        when {
                            toPosition == 0 -> onSectionOpenListener(carouselPage.section, alpha)
                            fromPosition == 0 -> onSectionOpenListener(carouselPage.section, 1f - alpha)
                        }
                    }
                })
                val pageListener = object : FlipView.PageChangeListener {
                    override fun onPageSelected(position: Int, fromUser: Boolean) {
                        // A preview event is sent only when the user returns to the first page
                        // after having been past it, which is when activeFlipView is not null.
                        if (position > 0) { // Past the first page
                            activeFlipView = sectionView.pageView
                        } else { // Section carousel activated
                            if (activeFlipView != null) { // But we've been past the first page before
                                UsageTracker.sectionEvent(
                                        UsageEvent.EventCategory.section,
                                        UsageEvent.EventAction.preview,
                                        sectionView.section
                                ).submit()
                            }
                            activeFlipView = null
                        }
                    }
                }
                sectionView.pageView.addOnPageChangeListener(pageListener)
                sectionView.pageView.setBlockParentTouchesAfterFirstPage(true)
                // The saved bundle applies only when its position matches this page; otherwise the
                // section starts fresh with null.
                val restoredState = savedState?.takeIf { it.first == position }?.let { state ->
                    savedState = null
                    state.second
                }
                sectionView.initialize(restoredState)
                swipeRefreshLayout
            }
        }
        if (carouselLog.enabled) {
            carouselLog.debug("[instantiateItem] $carouselPage : NEW (added at $position)")
        }
        // The view is recorded under its position so getItemPosition and later lookups can find
        // it.
        pageViews.put(position, page)
        return page
    }

    /**
     * Sends a reload usage event, then asks FeedUpdater to refresh the page's section.
     */
    internal class PullRefreshListener(private val page: SectionCarouselPage) : SwipeRefreshLayout.OnRefreshListener {
        override fun onRefresh() {
            val refreshEvent = UsageTracker.sectionEvent(UsageEvent.EventCategory.section, UsageEvent.EventAction.reload, page.section)
            refreshEvent.set(UsageEvent.CommonEventData.target_id, "pull_down")
            refreshEvent.submit()
            // This is a user-triggered reload that is reported with target_id "pull_down".
            FeedUpdater.refreshSectionAuto(page.section, false)
        }
    }

    /**
     * Shows the spinner when a fetch starts and hides it when the fetch ends, is cleared or fails.
     * Single fetched items leave it unchanged.
     */
    internal class RefreshStateListener(private val layout: FLSwipeRefreshLayout) : Action1<Section.FetchEvent> {
        override fun call(state: Section.FetchEvent) {
            when (state) {
                is Section.FetchEvent.FetchStarted ->
                    // Sets the refresh indicator to visible
                    layout.isRefreshing = true
                is Section.FetchEvent.ItemFetched -> {}
                is Section.FetchEvent.FetchEnded, is Section.FetchEvent.FetchCleared, is Section.FetchEvent.FetchFailed ->
                    layout.isRefreshing = false
            }
        }
    }

    /**
     * Drops events with loadMore set, so only full fetches reach RefreshStateListener.
     */
    internal object NotLoadingFilter : Func1<Section.FetchEvent, Boolean> {
        override fun call(event: Section.FetchEvent): Boolean {
            return !event.loadMore
        }
    }

    /**
     * Reverses instantiateItem for the view's page type, found through the view's tag.
     */
    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        pageViews.remove(position)
        (obj as View).clearAnimation()
        container.removeView(obj)
        val carouselPage = obj.tag
        if (carouselLog.enabled) {
            carouselLog.debug("[destroyItem] $carouselPage : DESTROYED (was at $position)")
        }
        when (carouselPage) {
            is ProfileHeaderType -> headerPage = null
            is CreatorHeaderType -> findPassionPage = null
            is SectionCarouselPage -> {
                // Turn off browsing state if page is destroyed during browsing.
                if (activeFlipView != null && activeFlipView == carouselPage.sectionView?.pageView) {
                    // The value 1 is what the scroll listener reports for a section resting on its
                    // first page, so the open state is reset before the view goes away.
                    onSectionOpenListener(carouselPage.section, 1f)
                    activeFlipView = null
                }
                // Removing the back listener keeps a destroyed section from handling back presses.
                carouselPage.listener?.let { activity.removeOnBackPressedListener(it) }
                carouselPage.listener = null
                carouselPage.sectionView?.destroy()
                carouselPage.sectionView = null
            }
        }
        // Drops any children still animating out of the container after removal.
        container.clearDisappearingChildren()
    }

    /**
     * Decides whether pages should be destroyed or moved to a new position.
     */
    override fun getItemPosition(obj: Any): Int {
        // Returns POSITION_UNCHANGED, a new index, or POSITION_NONE. It also puts each surviving
        // view back into pageViews, since setSections cleared it. The profile page never moves.
        val page = (obj as View).tag as CarouselPage
        return when (page) {
            is ProfileHeaderType -> {
                pageViews.put(profilePageIndex, obj)
                if (carouselLog.enabled) {
                    carouselLog.debug("[getItemPosition] $page : UNCHANGED")
                }
                POSITION_UNCHANGED
            }
            is CreatorHeaderType -> {
                // The creator page always moves to the end. If its value was 4 and the new list
                // holds three sections, count is 6, so it moves to 5 and its value is updated.
                val position = count - 1
                pageViews.put(position, obj)
                val oldPosition = page.value
                when (position) {
                    // Position unchanged
                    oldPosition -> {
                        if (carouselLog.enabled) {
                            carouselLog.debug("[getItemPosition] $page : UNCHANGED")
                        }
                        POSITION_UNCHANGED
                    }
                    else -> {
                        if (carouselLog.enabled) {
                            carouselLog.debug("[getItemPosition] $page : $oldPosition -> $position")
                        }
                        page.value = position
                        position
                    }
                }
            }
            is SectionCarouselPage -> {
                // A missing section is an expected removal here, so the lookup does not log a
                // warning.
                val position = indexOfSection(page.section.tocSection.remoteid, false)
                when (position) {
                // Removed from adapter
                    POSITION_NONE -> {
                        if (carouselLog.enabled) {
                            carouselLog.debug("[getItemPosition] $page : REMOVED")
                        }
                        POSITION_NONE
                    }
                    else -> {
                        pageViews.put(position, obj)
                        val existingPage = pages[position] as SectionCarouselPage
                        // setSections made a new page object for the same section, so the live
                        // view is handed to it. The view's tag still points to the old page, whose
                        // value is updated below.
                        if (existingPage !== page) { // This is a new page, copy page specific view state
                            existingPage.sectionView = page.sectionView
                        }
                        val oldPosition = page.value
                        when (position) {
                        // Position unchanged
                            oldPosition -> {
                                if (carouselLog.enabled) {
                                    carouselLog.debug("[getItemPosition] $page : UNCHANGED")
                                }
                                POSITION_UNCHANGED
                            }
                            else -> {
                                // Position changed, but still in adapter
                                if (carouselLog.enabled) {
                                    carouselLog.debug("[getItemPosition] $page : $oldPosition -> $position")
                                }
                                page.value = position
                                position
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Views are compared by identity because instantiateItem returns the view itself as the key.
     */
    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view === obj
    }

    override fun isFindPassionPage(position: Int): Boolean {
        return isLastPosition(position)
    }

    /**
     * True only on the last page, and only in a US locale.
     */
    override fun isUsFindPassionPage(position: Int): Boolean {
        return AndroidUtil.isUsLocale() && isLastPosition(position)
    }

    /**
     * The profile page has no title. The creator title depends on whether the locale is US.
     * Section titles are uppercased, with an ellipsis used when the title is null.
     */
    override fun getPageTitle(position: Int): CharSequence? {
        val page = pages[position]
        return when (page) {
            is ProfileHeaderType -> null
            is CreatorHeaderType -> {
                val titleResId = if (AndroidUtil.isUsLocale()) R.string.find_your_passion_title else R.string.find_your_passion_title_intl
                FlipboardManager.instance.resources.getString(titleResId)
            }
            is SectionCarouselPage -> {
                page.section.title?.toUpperCase() ?: "…"
            }
        }
    }

    override fun getPageCount(): Int = count

    /**
     * The sliding title is shifted only when the home cover experiment is enabled.
     */
    override val titleOffsetValue: Int
        get() = if (CarouselExperiment.isHomeCoverEnabled()) titleOffset else 0

    /**
     * Returns null for the profile and creator pages; the position must be within the range of
     * pages.
     */
    fun getSectionAt(position: Int): Section? {
        val page = pages[position]
        return if (page is SectionCarouselPage) page.section else null
    }

    /**
     * Returns the adapter position of the section with [sectionId], or [POSITION_NONE] if it is not in the carousel.
     */
    fun indexOfSection(sectionId: String, errorIfNotFound: Boolean = true): Int {
        // The cover stories page is also a section page, so it can match too. The first match
        // wins.
        for ((index, page) in pages.withIndex()) {
            if (page is SectionCarouselPage && page.section.matchesRemoteId(sectionId)) {
                return index
            }
        }
        // When asked to, it logs the adapter's pages and the cached favorites for diagnosis, but
        // it still returns POSITION_NONE.
        if (errorIfNotFound) {
            val errorMsg = "Looking for section: $sectionId,\n" +
                    "Current pages in adapter: $pages,\n" +
                    "Current pages in model: ${FavoritesManager.cachedData}"
            warnThrowable(RuntimeException("Section not found in Home Carousel"), errorMsg)
        }
        return POSITION_NONE
    }

    override fun onPageScrollStateChanged(state: Int) {}

    /**
     * Adds the offset to the position to get a fractional page value. The header value is negative
     * while before the page after the profile page (-1 on the profile page itself). It is positive
     * past count - 2; for example, with count 5, a value of 3.5 gives 0.5. In between it is 0.
     */
    override fun onPageScrolled(position: Int, offset: Float, positionOffsetPixels: Int) {
        val positionOffsetValue = position + offset
        val postFavoritesMagazineCarouselPosition = profilePageIndex + 1f
        val preFindPassionCarouselPosition = count - 2f
        val headerPosition = when {
            positionOffsetValue < postFavoritesMagazineCarouselPosition -> positionOffsetValue - postFavoritesMagazineCarouselPosition
            positionOffsetValue > preFindPassionCarouselPosition -> positionOffsetValue - preFindPassionCarouselPosition
            else -> 0f
        }
        headerView.setPosition(headerPosition)
        slidingTitleLayout.applyPagerTransform(headerPosition, findPassionPage?.textScale ?: 1f, findPassionPage?.headerOffset ?: 0f)

        // Show the hint once the profile page is fully in view, reset it once the page is left.
        val shouldShowHintOffset = 1f - (positionOffsetValue - profilePageIndex).clamp(0f, 1f)
        headerPage?.run {
            // The animated flag lets the hint logic run once per arrival on the profile page;
            // leaving the page resets it so the check can run again on the next visit.
            if (!animated && shouldShowHintOffset == 1f) {
                animated = true
                // Hints are offered only once the onboarding state has reached at least 3.
                if (OnboardingPrefs.onboardingState >= 3) {
                    // Turn on hint
                    val hintItems = listOf(ProfileOptionsHint.TOC_TILE_OPTIONS, ProfileOptionsHint.MAGAZINE_TILE_OPTIONS)
                    // Takes the first hint whose required content page is the one showing and that
                    // the hint tracker still allows.
                    val hintOptions = hintItems.find {
                        this.contentPage == it.requiredContentPage &&
                                HintUsageTracker.getInstance().shouldShowHint(it.hintType)
                    }
                    if (hintOptions != null) {
                        val targetView = viewFlipper.findViewById<View>(hintOptions.anchorViewId)
                        // If the anchor view is missing, no popover is shown, yet animated stays
                        // true until the page is left.
                        if (targetView != null) {
                            val popoverView = LayoutInflater.from(context)
                                    .inflate(R.layout.hint_popover_content, null) as TextView
                            popoverView.setText(hintOptions.hintStringResId)

                            val popover = PopoverWindow(context, targetView, popoverView, PopoverWindow.PopoverOrientation.VERTICAL, ContextCompat.getColor(context, R.color.brand_red), ProfilePageView.ViewClickAction(targetView)).apply {
                                contentTouchDismiss = true
                                setOnDismissListener(ProfilePageView.PopupDismissListener(hintOptions))
                            }
                            // A crash breadcrumb is recorded before the popover is shown.
                            FlipboardManager.instance.crashInfo.breadcrumbs.add("PopoverWindow:show")
                            popover.showAtLocation(popover.anchorView, Gravity.NO_GRAVITY, 0, 0)
                            popover.isFocusable = true
                            val hostActivity = AndroidUtil.getActivity(popover.anchorView.context)
                            // Registering the popover as a back listener lets the back key reach
                            // it.
                            if (hostActivity is FlipboardActivity) {
                                hostActivity.addOnBackPressedListener(popover)
                            }
                            // Activity events dismiss the popover; the subscription ends with the
                            // popover's layout.
                            ActivityTracker.observeEvents()
                                    .observeOnMainThread()
                                    .bindToView(popover.layout)
                                    .doOnNext(DismissSubscriber<ActivityTracker.ActivityEvent>(popover))
                                    .subscribe()
                            // Records that the hint was shown, along with the user's sign-in
                            // method.
                            UsageTracker.submitHint(hintOptions.usageType, FirstLaunchHelper2.getUserMethod())
                        }
                    }
                }
            } else if (animated && shouldShowHintOffset != 1f) {
                animated = false
                // Hides the keyboard when the user leaves the profile page.
                AndroidUtil.hideKeyboard(getActivity())
            }
        }

        // Update the progress of the find passion page
        findPassionPage?.setProgress((1f + positionOffsetValue - (count - 1)).clamp(0f, 1f))
    }

    /**
     * Turns off flip-view state for the page being left and turns it on for the new one. getOrNull
     * guards against an old position that may be past the end after setSections shrank the list.
     */
    override fun onPageSelected(position: Int) {
        (pages.getOrNull(currentPosition) as? SectionCarouselPage)
                ?.let { FlipboardUtils.propagateFlipViewState(it.sectionView?.pageView?.currentView, false) }
        currentPosition = position
        (pages[currentPosition] as? SectionCarouselPage)
                ?.let { FlipboardUtils.propagateFlipViewState(it.sectionView?.pageView?.currentView, true) }
    }

    /**
     * Consumes a back press by flipping the section back to its first page; on the first page it
     * returns false, so the press passes on.
     */
    internal class BackToFirstPageHandler(private val sectionView: SectionView) : FlipboardActivity.OnBackPressedListener {
        override fun handleBackPressed(): Boolean {
            val currentItem = sectionView.pageView.currentItem
            if (currentItem != 0) { // Past the first page
                sectionView.pageView.flipToItem(0, true) // Go back to the first
                return true
            }
            return false
        }
    }
}
