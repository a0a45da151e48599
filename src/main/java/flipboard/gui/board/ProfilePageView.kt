/*
 * Builds the signed-in user's profile screen: a header with account details and follower count, a
 * metric bar, and a ViewFlipper holding four pages (magazine zero state, likes zero state,
 * magazine grid, table of contents). The init block inflates the layout, wires click handlers,
 * finds or creates the hidden likes section, starts the board load and requests commentary
 * metrics, then shows the TOC page. Metric taps go through switchPage, which changes the current
 * page, the FAB visibility, the selected metric and the displayed child together.
 * onAttachedToWindow subscribes to user, favorites and section-fetch events bound to this view,
 * while the account observer is added on attach and removed on detach.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.support.design.widget.AppBarLayout
import android.support.design.widget.BottomSheetDialog
import android.support.design.widget.CoordinatorLayout
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.PopupWindow
import android.widget.ViewFlipper
import flipboard.activities.FlipboardActivity
import flipboard.activities.UpdateAccountActivity
import flipboard.app.R
import flipboard.gui.MetricBar
import flipboard.gui.ProfileCoverView
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.section.adapter.MagazineGridController
import flipboard.gui.section.adapter.MagazineGridItem
import flipboard.gui.personal.TocView
import flipboard.gui.followers.FollowersListView
import flipboard.io.FavoritesManager
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Metric
import flipboard.service.FeedUpdater
import flipboard.service.BoardsResultHandler
import flipboard.service.FlapService
import flipboard.service.FlipboardManager
import flipboard.service.HintUsageTracker
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.Formatter
import flipboard.toolbox.Observer
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import flipboard.util.FirstLaunchHelper2
import flipboard.util.Navigator
import flipboard.util.bindToView

class ProfilePageView(context: Context) : CoordinatorLayout(context) {

    internal var dirty = false
    internal var animated = false

    private val appBarLayout: AppBarLayout by bindView(R.id.profile_page_app_bar_layout)
    private val profileHeaderView: ProfileHeaderView by bindView(R.id.profile_page_header)
    private val metricBar: MetricBar by bindView(R.id.profile_header_metric_bar)
    /**
     * Children are added in init in a fixed order, and switchPage selects one by page.index, so
     * that order has to match the indexes BoardTab defines.
     */
    internal val viewFlipper: ViewFlipper by bindView(R.id.profile_page_content_container)
    private val followersCountFormat: String by bindString(R.string.follower_header_view_placeholder_format)
    private val createMagazineFab: FloatingActionButton by bindView(R.id.magazine_grid_floating_action_button)
    private val accountListener = AccountListener()
    /**
     * Starts as TOC, which is why init calls switchPage with force set: without it, contentPage
     * already equals TOC and the first page would never be set up.
     */
    internal var contentPage: BoardTab = BoardTab.TOC
    /**
     * Holds "local_like_count" and "local_flip_count", which are written from the commentary
     * result and read back when a METRICS_CHANGED event arrives.
     */
    private val prefs: SharedPreferences = FlipboardManager.getPreferences()
    private val magazineGridView: MagazineGridController
    private val likesZeroState: ProfileCoverView
    /**
     * Assigned near the end of the likes setup in init, before the click listener, bindSection,
     * switchPage or observeSection can read it.
     */
    private lateinit var likesSection: Section
    private val magazinesZeroState: ProfileCoverView
    /**
     * Stays null when the user has no "flipboard" account, so every use goes through a null check.
     */
    private var accountSection: Section? = null

    init {
        // The bound views come from this layout, so it is inflated before any of them is touched.
        LayoutInflater.from(context).inflate(R.layout.profile_page, this)

        profileHeaderView.onProfileClickListener = {
            context.startActivity(Intent(context, UpdateAccountActivity::class.java))
        }
        // The username is null when the user has no "flipboard" account, and the followers list
        // still opens with just the uid.
        profileHeaderView.onFollowersClickListener = {
            val bottomSheetDialog = BottomSheetDialog(context)
            val user = FlipboardManager.getInstance().currentUser
            val uid = user.uid
            val account = user.getAccountForService("flipboard")
            val username = account?.name
            val followersListView = FollowersListView(context, uid, username)
            bottomSheetDialog.setContentView(followersListView.contentView)
            bottomSheetDialog.show()

            UsageEvent.create(UsageEvent.EventAction.tap_followers, UsageEvent.EventCategory.profile).submit()
        }
        profileHeaderView.bindAccount(context)

        // The lambda is evaluated per metric type: TYPE_FOLLOWING gets true in every case, and the
        // other three get true only when the user has a Flipboard account, so a user without one
        // gets true for following alone.
        metricBar.addMetrics(listOf(Metric(Metric.TYPE_ARTICLES), Metric(Metric.TYPE_FAVORITE),
                Metric(Metric.TYPE_MAGAZINE_COUNT), Metric(Metric.TYPE_FOLLOWING))) { metricType ->
            metricType == Metric.TYPE_FOLLOWING || !FlipboardManager.getInstance().currentUser.hasNoFlipboardAccount()
        }

        // Shows one less than the number of user sections; for example, 5 sections display as 4.
        // The SECTIONS_CHANGED handler repeats this formula.
        metricBar.updateMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.getInstance().userSections.size - 1)

        val recyclerView = RecyclerView(context)
        // Each count reported by the grid is added to the size of allMagazines. loadBoards writes
        // the same metric with its own sum, so whichever update comes last is what the bar shows.
        magazineGridView = MagazineGridController(recyclerView, true, true) { count ->
            metricBar.updateMetricValue(Metric.TYPE_MAGAZINE_COUNT, count + FlipboardManager.getInstance().currentUser.allMagazines.size)
        }
        magazineGridView.optionsListener = object : MagazineGridController.OptionsListener {
            override fun onTileClick(magazineGridItem: MagazineGridItem) {
                // Tile kinds other than magazines and boards do nothing when tapped.
                when(magazineGridItem) {
                    is MagazineGridItem.MagazineListItem -> {
                        Navigator.openMagazine(getContext(), magazineGridItem.magazine, "profile")
                    }
                    is MagazineGridItem.BoardTile -> {
                        val item = magazineGridItem.boardInfo
                        // A board is opened as a section of the board feed type, keyed by its
                        // remote id.
                        Navigator.addAndOpenSection(getContext(), item.remoteid, Section.boardFeedType, item.title, item.service, null, "profile")
                    }
                    else -> {}
                }
            }
        }
        // No scroll target at startup. For users without a Flipboard account this does nothing,
        // and the grid and magazine count stay empty.
        loadBoards(null)

        val color = ContextCompat.getColor(context, R.color.white)
        createMagazineFab.drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
        createMagazineFab.setOnClickListener {
            // Creating this view with any context that is not a FlipboardActivity makes this cast
            // throw when the button is tapped. TocView's lambda uses the same cast.
            SectionMagazineActions.showCreateMagazineOptions(context as FlipboardActivity,  false, "profile")
        }

        // Passed to TocView so it can collapse the header, for example when it scrolls.
        val hideAppBar = { appBarLayout.setExpanded(false) }

        val tocView = TocView(context, { context as FlipboardActivity }, hideAppBar)

        likesZeroState = ProfileCoverView(context)
        val likesZeroDrawable = ContextCompat.getDrawable(context, R.drawable.ic_like_profilezero)!!
        likesZeroDrawable.setColorFilter(ColorUtils.getColorFilter(context, R.color.white))
        likesZeroState.setZeroState(likesZeroDrawable, context.resources.getString(R.string.zero_state_like_items_title), context.resources.getString(R.string.zero_state_like_items_subtitle))

        val likesRemoteId = Section.likesRemoteId
        // Reuses the user's likes section when one exists. Otherwise it creates one, registers it
        // with the user and marks it hidden.
        var likesSection = FlipboardManager.getInstance().currentUser.findSection(likesRemoteId)
        if (likesSection == null) {
            likesSection = Section(likesRemoteId, null, context.getString(R.string.profile_metric_likes_plural), null, null, false)
            FlipboardManager.getInstance().currentUser.addSection(likesSection)
            likesSection.hidden = true
        }
        // The local copy is needed because the property is lateinit and non-null, while
        // findSection can return null.
        this.likesSection = likesSection

        likesZeroState.setOnClickListener {
            // Tapping the likes placeholder does nothing until the section's TOC item refers to an
            // item.
            if (this.likesSection.tocItem?.refersTo != null) {
                Navigator.openLikes(context, FlipboardManager.getInstance().currentUser.uid, "profile")
            }
        }
        // When no cover item exists yet, this starts a refresh; the cover then arrives through
        // observeSection once the fetch ends.
        bindSection(this.likesSection, likesZeroState, this.likesSection.tocItem?.refersTo)

        magazinesZeroState = ProfileCoverView(context)
        val createDrawable = ContextCompat.getDrawable(context, R.drawable.ic_add_profilezero)!!
        createDrawable.setColorFilter(ColorUtils.getColorFilter(context, R.color.white))
        magazinesZeroState.setZeroState(createDrawable, context.resources.getString(R.string.zero_state_create_magazine_message), null)
        val account = FlipboardManager.getInstance().currentUser.getAccountForService("flipboard")
        if (account != null) {
            accountSection = Section(account)
            magazinesZeroState.setOnClickListener {
                // Like the likes cover, this opens the section only after a TOC item has been
                // loaded.
                if (accountSection?.tocItem != null) {
                    Navigator.openSection(context, accountSection, "profile")
                }
            }
            bindSection(accountSection, magazinesZeroState, accountSection?.tocItem)
        }

        // Indexes follow this order: 0 is the magazine zero state, 1 the likes zero state, 2 the
        // grid, and 3 the TOC.
        viewFlipper.addView(magazinesZeroState)
        viewFlipper.addView(likesZeroState)
        viewFlipper.addView(recyclerView)
        viewFlipper.addView(tocView.contentView)

        switchPage(BoardTab.TOC, true)

        // Taps are ignored for users without a Flipboard account. For magazines and following,
        // switchPage returns false when that page is already showing, and the list scrolls to the
        // top instead. Likes also need a non-null uid.
        metricBar.onMetricClickListener = { metricType ->
            val user = FlipboardManager.getInstance().currentUser
            if (!user.hasNoFlipboardAccount()) {
                if (metricType == Metric.TYPE_MAGAZINE_COUNT) {
                    if (!switchPage(BoardTab.MAGAZINES, false)) {
                        magazineGridView.recyclerView.smoothScrollToPosition(0)
                    }
                } else if (metricType == Metric.TYPE_FOLLOWING) {
                    if (!switchPage(BoardTab.TOC, false)) {
                        tocView.scrollToTop()
                    }
                } else if (metricType == Metric.TYPE_ARTICLES) {
                    switchPage(BoardTab.ARTICLES, false)
                } else if (metricType == Metric.TYPE_FAVORITE) {
                    if (user.uid != null) {
                        switchPage(BoardTab.LIKES, false)
                    }
                }
            }
        }

        // The posts section id is built from the current uid, e.g. uid 42 gives
        // "flipboard-_posts_:m:42-0".
        val postsSectionId = "flipboard-_posts_:m:" + FlipboardManager.getInstance().currentUser.uid + "-0"
        FlipboardManager.getInstance().fetchCommentary(listOf(postsSectionId), object : FlapService.CommentaryCallback {
            // On failure the header and bar keep whatever values they already had.
            override fun onError(msg: String) {
                //Empty
            }
            override fun onSuccess(result: CommentaryResult) {
                val metrics = result.profileMetrics
                if (metrics != null && metrics.isNotEmpty()) {
                    // Posting queues the updates on this view's UI message queue.
                    post {
                        for (metric in metrics) {
                            val type = metric.type
                            if (type == Metric.TYPE_FOLLOWERS) {
                                // Followers go only to the header as formatted text. Likes and
                                // articles store the raw number in prefs so the METRICS_CHANGED
                                // handler can restore it, then update the bar. Other metric types
                                // are ignored.
                                profileHeaderView.setFollowersCount(Formatter.format(followersCountFormat, metric.value))
                            } else if (type == Metric.TYPE_FAVORITE) {
                                prefs.edit().putInt("local_like_count", metric.raw).apply()
                                metricBar.updateMetric(metric)
                            } else if (type == Metric.TYPE_ARTICLES) {
                                prefs.edit().putInt("local_flip_count", metric.raw).apply()
                                metricBar.updateMetric(metric)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * navFrom is a remote id to scroll the grid to after the reload; pass null to keep the current
     * scroll position.
     */
    private fun loadBoards(navFrom: String?) {
        if (!FlipboardManager.getInstance().currentUser.hasNoFlipboardAccount()) {
            // Because doOnNext(BoardsResultHandler) comes before subscribeOnIo and
            // observeOnMainThread, it runs on the IO thread, while the later doOnNext runs on the
            // main thread.
            FlipboardManager.getInstance().flapClient.client.allBoards.doOnNext(BoardsResultHandler)
                    .subscribeOnIo()
                    .observeOnMainThread()
                    .doOnNext { response ->
                        val user = FlipboardManager.getInstance().currentUser
                        val magazines = user.magazines
                        val contributorMagazines = user.contributorMagazines
                        // Boards missing a boardId or a remoteid are dropped before they reach the
                        // grid or the count.
                        val allBoards = response.results.filter {
                            !it.boardId.isNullOrEmpty() && !it.remoteid.isNullOrEmpty()
                        }

                        magazineGridView.setMagazines(magazines, contributorMagazines, allBoards)
                        if (navFrom != null) {
                            magazineGridView.scrollToRemoteId(navFrom)
                        }
                        // For example, 3 owned magazines, 1 contributor magazine and 2 boards show
                        // 6.
                        metricBar.updateMetricValue(Metric.TYPE_MAGAZINE_COUNT, magazines.size + contributorMagazines.size + allBoards.size)
                    }
                    .subscribe(EmptyObserver())
        }
    }

    // Shows the cached cover item, or refreshes the section when none is available yet.
    private fun bindSection(section: Section?, coverView: ProfileCoverView, item: FeedItem?) {
        if (item == null) {
            if (section != null) {
                FeedUpdater.refreshSectionWithMap(section, false)
            }
        } else {
            applyCover(coverView, item)
        }
    }

    /**
     * Applies the cover each time a fetch of the section ends. getItem maps the TOC item to the
     * cover item: likes use its refersTo, the account section uses it directly. The subscription
     * is bound to likesZeroState for both sections.
     */
    private fun observeSection(section: Section, coverView: ProfileCoverView, getItem: (FeedItem?) -> FeedItem?) {
        section.fetchEvents.observe().bindToView(likesZeroState).observeOnMainThread().subscribe { event ->
            if (event is Section.FetchEvent.FetchEnded) {
                applyCover(coverView, getItem(section.tocItem))
            }
        }
    }

    /**
     * Returns true only when the page was applied (forced or different). Metric-tap callers use
     * false to scroll the current list instead.
     */
    private fun switchPage(page: BoardTab, force: Boolean): Boolean {
        var changed = false
        if (force || this.contentPage != page) {
            // A usage event is sent only for a real change, so the forced first TOC display sends
            // none.
            if (this.contentPage != page) {
                UsageEvent.create(page.usageType, UsageEvent.EventCategory.profile).submit()
            }
            this.contentPage = page
            createMagazineFab.visibility = if (page == BoardTab.MAGAZINES) View.VISIBLE else View.GONE
            when(page) {
                // Articles refresh the account section and show its current cover on the magazine
                // zero-state view; a missing account section yields a null cover.
                BoardTab.ARTICLES -> {
                    appBarLayout.setExpanded(false)
                    accountSection?.let {
                        FeedUpdater.refreshSectionWithMap(it, false)
                    }
                    applyCover(magazinesZeroState, accountSection?.tocItem)
                }
                // Likes refresh the likes section and show its current referenced item, which may
                // still be null until observeSection applies the fetched one.
                BoardTab.LIKES -> {
                    appBarLayout.setExpanded(false)
                    FeedUpdater.refreshSectionWithMap(likesSection, false)
                    applyCover(likesZeroState, likesSection.tocItem?.refersTo)
                }
                else -> {}
            }
            metricBar.selectedMetric = page.metricType
            viewFlipper.displayedChild = page.index
            changed = true
        }
        return changed
    }

    private fun applyCover(coverView: ProfileCoverView, item: FeedItem?) {
        coverView.setCover(item)
        // setStates receives true when there is no cover item.
        coverView.setStates(item == null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // This observer is not bound to the view's lifetime, so onDetachedFromWindow removes it
        // explicitly.
        FlipboardManager.getInstance().addObserver(accountListener)

        FlipboardManager.getInstance().currentUser.eventBus
                .observeMessages(User.UserEventType.MAGAZINES_CHANGED, User.UserEventType.SECTIONS_CHANGED, User.UserEventType.METRICS_CHANGED)
                .bindToView(this)
                .observeOnMainThread()
                .doOnNext { eventBusObj ->
                    val event = eventBusObj as User.UserEventData
                    // A magazine change reloads the boards, a section change recounts followed
                    // sections with the init formula, and a metrics change reloads like and flip
                    // counts from prefs, defaulting to 0.
                    if (event.message == User.UserEventType.MAGAZINES_CHANGED) {
                        loadBoards(null)
                    } else if (event.message == User.UserEventType.SECTIONS_CHANGED) {
                        metricBar.updateMetricValue(Metric.TYPE_FOLLOWING, FlipboardManager.getInstance().userSections.size - 1)
                    } else if (event.message == User.UserEventType.METRICS_CHANGED) {
                        metricBar.updateMetricValue(Metric.TYPE_FAVORITE, prefs.getInt("local_like_count", 0))
                        metricBar.updateMetricValue(Metric.TYPE_ARTICLES, prefs.getInt("local_flip_count", 0))
                    }
                }
                .subscribe()

        // Adding or removing a favorite reloads the boards and scrolls the grid to that remote id.
        FavoritesManager.favoritesSubject.observe().bindToView(this).observeOnMainThread()
                .doOnNext { event ->
                    when(event) {
                        is FavoritesManager.FavoritesEvent.SectionAddedEvent -> loadBoards(event.remoteId)
                        is FavoritesManager.FavoritesEvent.SectionRemovedEvent -> loadBoards(event.remoteId)
                        else -> {}
                    }
                }.subscribe()


        // Each attach creates new fetch-event subscriptions, which end with the bound view.
        observeSection(likesSection, likesZeroState) { item -> item?.refersTo }
        accountSection?.let { observeSection(it, magazinesZeroState) { item -> item } }
    }

    override fun onDetachedFromWindow() {
        FlipboardManager.getInstance().removeObserver(accountListener)
        super.onDetachedFromWindow()
    }

    /**
     * Rebinds the header on the UI thread when the Flipboard account is created or updated. Other
     * manager events are ignored.
     */
    private inner class AccountListener : Observer<FlipboardManager, FlipboardManager.ObserverEvent, Any> {
        override fun onEvent(manager: FlipboardManager, msg: FlipboardManager.ObserverEvent, obj: Any?) {
            if (msg == FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_UPDATED ||
                    msg == FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_CREATED) {
                post {
                    profileHeaderView.bindAccount(context)
                }
            }
        }
    }

    /**
     * When the popup closes, it records the hint tap with the user's first-launch method and marks
     * the hint as shown.
     */
    internal class PopupDismissListener(private val hint: ProfileOptionsHint) : PopupWindow.OnDismissListener {
        override fun onDismiss() {
            UsageTracker.submitHintTap(hint.usageType, FirstLaunchHelper2.getUserMethod())
            HintUsageTracker.getInstance().markHintShown(hint.hintType)
        }
    }

    /**
     * Wraps a view as a no-argument function that performs a click on it.
     */
    internal class ViewClickAction(private val view: View) : () -> Unit {
        override fun invoke() {
            view.performClick()
        }
    }

    companion object {
        @JvmStatic
        fun trackEnter(navFrom: String) {
            val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.profile)
            usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
            usageEvent.submit()
        }
    }
}
