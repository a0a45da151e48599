/*
 * Hosts the phone home carousel and drives its pager. onCreate builds the HomeCarouselAdapter with
 * two callbacks: a topic pick opens a board, and a section's flip progress fades the header and
 * titles. It wires the header buttons to pager moves and navigators, and subscribes to favourites
 * lists that rebuild the pages. Intents, both at creation and through onNewIntent, go to
 * openTarget, which moves the pager and sometimes runs an action once the profile page is reached.
 * The current section's id is saved in the state bundle and looked up again on the first
 * favourites list after a restart.
 */
package flipboard.gui.board

import android.content.Context
import android.content.Intent
import android.os.Bundle
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.HomeCarouselViewPager
import flipboard.gui.bindView
import flipboard.io.FavoritesManager
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.ServiceAlerts
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.util.Navigator
import flipboard.util.bindToActivity

/**
 * The phone home: a pager of the user's profile page, the cover stories, one page per favourite
 * section and the find-your-passion page ([HomeCarouselAdapter]), under a header whose buttons move
 * with the pages ([HomeCarouselHeaderView]) and a strip of page titles ([SlidingTitleLayout]).
 * An intent may name a page to open with a [NavTarget] (see [IntentFactory.createIntent]).
 */
class HomeCarouselActivity : FlipboardActivity() {

    private val viewPager: HomeCarouselViewPager by bindView(R.id.home_carousel_pager)
    private val headerView: HomeCarouselHeaderView by bindView(R.id.home_carousel_header)
    private val slidingTitleLayout: SlidingTitleLayout by bindView(R.id.home_carousel_sliding_title)
    /**
     * Set in onCreate; onNewIntent, onSaveInstanceState and the favourites subscriber all use it
     * afterwards.
     */
    private lateinit var adapter: HomeCarouselAdapter

    override fun getScreenName() = "home_carousel"

    override fun onCreate(savedInstanceState: Bundle?) {
        // The sections and the profile page open their sheets (board topics, content guide) on
        // the activity's bottom sheet.
        bottomSheetEnabled = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_carousel)

        // The second callback ignores its first argument and passes only the float on to
        // onSectionOpened.
        adapter = HomeCarouselAdapter(this, viewPager, headerView, slidingTitleLayout,
                { topic -> openBoard(topic) }, { _, carouselShown -> onSectionOpened(carouselShown) })
        viewPager.adapter = adapter
        // Set after the adapter is attached, so the position refers to the adapter's pages.
        viewPager.currentItem = HomeCarouselConfig.defaultPosition

        // The logo always returns the pager to the default page (the cover stories).
        headerView.setLogoClickListener { viewPager.setCurrentItemWithDelay(HomeCarouselConfig.defaultPosition) }
        headerView.setProfileClickListener { openProfile("home_carousel_header") }
        // The table-of-contents button and the profile button both lead to the profile page with
        // the same nav-from.
        headerView.setTocClickListener { openProfile("home_carousel_header") }
        // The phone opens explore (the content guide's categories), whose search box opens search.
        headerView.setSearchClickListener { Navigator.openFragmentSheet(this, "home_carousel_header") }
        headerView.setNotificationsClickListener { openNotifications("home_carousel_header") }
        headerView.setFindFriendsClickListener {
            Navigator.openFindPeople(this, FlipboardManager.instance.currentUser.uid, "home_carousel")
        }
        headerView.setSettingsClickListener { Navigator.openSettings(this, 0, null) }

        // Each new list of favourites rebuilds the pages; the section the user was on stays in
        // view (the adapter moves its page), and a saved section is shown again after a restart.
        val savedSectionId = savedInstanceState?.getString(NavigationKeys.selectedSection)
        // The first list comes from fetchFavorites, run on an IO thread. Later lists come from
        // SectionsUpdatedEvents. All of them are handled on the main thread, and bindToActivity
        // ties the subscription to this activity.
        FavoritesManager.favoritesSubject.observe()
                .filter { it is FavoritesManager.FavoritesEvent.SectionsUpdatedEvent }
                .map { (it as FavoritesManager.FavoritesEvent.SectionsUpdatedEvent).sectionList }
                .mergeWith(FavoritesManager.fetchFavorites().subscribeOnIo())
                .observeOnMainThread()
                .bindToActivity(this)
                .subscribe(object : ErrorLoggingSubscriber<List<Section>>() {
                    // restored starts true when there is nothing to restore, so the
                    // savedSectionId!! below runs only when an id was saved. The restore is tried
                    // only on the first list. For example, a saved id found at position 4 moves
                    // the pager to 4. An id that is not found leaves the pager where it is, and it
                    // is not tried again.
                    private var restored = savedSectionId == null
                    override fun onNext(sections: List<Section>) {
                        adapter.setSections(sections)
                        if (!restored) {
                            restored = true
                            val position = adapter.indexOfSection(savedSectionId!!, false)
                            if (position >= 0) {
                                viewPager.currentItem = position
                            }
                        }
                    }
                })

        // After a restart the intent's target is not applied again, so the saved section takes its
        // place.
        if (savedInstanceState == null) {
            openTarget(intent)
        }
        ServiceAlerts.showUpdateAlert(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the activity's intent, so later reads of intent see this one and not the one
        // the activity was started with.
        setIntent(intent)
        openTarget(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Nothing is saved when getSectionAt gives null for the current page. A restart then opens
        // on the default page set above.
        adapter.getSectionAt(viewPager.currentItem)?.let { section ->
            outState.putString(NavigationKeys.selectedSection, section.tocSection.remoteid)
        }
    }

    /**
     * Moves the carousel to the page the intent's [NavTarget] names; with no target it goes to the
     * default page (the cover stories).
     */
    private fun openTarget(intent: Intent) {
        // A missing nav-from falls back to "home_carousel".
        val navFrom = intent.getStringExtra(NavigationKeys.navFrom) ?: "home_carousel"
        when (intent.getStringExtra(NavigationKeys.openTarget)) {
            NavigationKeys.profile -> openProfile(navFrom)
            NavigationKeys.notifications -> openNotifications(navFrom)
            NavigationKeys.section -> viewPager.setCurrentItemWithDelay(coverStoriesPageIndex)
            // The last page is the find-your-passion page. For example, with 5 pages the pager
            // goes to page 4.
            NavigationKeys.createBoard -> viewPager.setCurrentItemWithDelay(adapter.count - 1)
            else -> viewPager.setCurrentItemWithDelay(HomeCarouselConfig.defaultPosition)
        }
    }

    private fun openProfile(navFrom: String) {
        // The enter event is tracked in the callback passed to setCurrentItemWithDelay, not when
        // the move is requested.
        viewPager.setCurrentItemWithDelay(profilePageIndex) { ProfilePageView.trackEnter(navFrom) }
    }

    /**
     * Notifications are a section of the user's; it is shown from the profile page, fetched first
     * if it has not been yet.
     */
    private fun openNotifications(navFrom: String) {
        // The notifications section opens from the profile page, in the callback passed to
        // setCurrentItemWithDelay.
        viewPager.setCurrentItemWithDelay(profilePageIndex) {
            Navigator.openSection(this, FlipboardManager.instance.currentUser.notificationsSection, navFrom)
        }
    }

    /**
     * A topic picked on the find-your-passion page opens as a section (added to the user's
     * sections if it is not one yet).
     */
    private fun openBoard(topic: TopicInfo) {
        Navigator.addAndOpenSection(this, topic.remoteid, topic.feedType, topic.title, topic.service, null, "home_carousel")
    }

    /**
     * [carouselShown] is 1 while the current section shows its first page and falls to 0 as the
     * user flips into it: the header and titles fade out with it, and the pager stops paging
     * sideways (and the header takes no touches) until the section is back on its first page.
     */
    private fun onSectionOpened(carouselShown: Float) {
        headerView.alpha = carouselShown
        slidingTitleLayout.alpha = carouselShown
        // Only exactly 1f counts as in the carousel. A value such as 0.99 part-way through a flip
        // already disables paging and the header, while they are still almost fully visible.
        val inCarousel = carouselShown == 1f
        headerView.isEnabled = inCarousel
        viewPager.setScrollEnabled(inCarousel)
    }

    /**
     * Where to open the home carousel; each target names a page in the intent
     * ([NavigationKeys.openTarget]).
     */
    sealed class NavTarget(val openTarget: String?) {
        /** The profile page, which lists the user's favourites. */
        class HomeNavTarget : NavTarget(NavigationKeys.profile)
        /** The carousel as it opens by default. */
        class DefaultHomeNavTarget : NavTarget(null)
        /**
         * The profile page, with the user's notifications section opened from it.
         */
        class NotificationsNavTarget : NavTarget(NavigationKeys.notifications)
        /** The home feed (cover stories). */
        class DefaultSectionNavTarget : NavTarget(NavigationKeys.section)
        /** The find-your-passion page, where boards are made. */
        class BoardCreationNavTarget : NavTarget(NavigationKeys.createBoard)
    }

    companion object IntentFactory {
        @JvmStatic
        fun createIntent(context: Context, navFrom: String, navTarget: NavTarget?): Intent {
            val intent = Intent(context, HomeCarouselActivity::class.java)
            intent.putExtra(NavigationKeys.navFrom, navFrom)
            // A target with a null openTarget (DefaultHomeNavTarget), or no target at all, leaves
            // the extra out. openTarget then takes its else branch and goes to the default page.
            navTarget?.openTarget?.let { intent.putExtra(NavigationKeys.openTarget, it) }
            // An open home carousel is brought forward and given the intent, not started again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }
    }
}
