/*
 * A full-screen page that shows one section through a SectionView presenter. Arguments written by
 * newInstance are read back by delegated properties. onCreate finds the section among the current
 * user's sections, or else among fetched favorites, and builds the presenter. onCreateView and
 * onSaveInstanceState then pass through to that presenter. The host activity is finished if the
 * section cannot be found or a magazine or board is removed.
 */
package flipboard.gui.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.LifecycleFragment.BooleanArgument
import flipboard.activities.LifecycleFragment.StringArgument
import flipboard.activities.PageFragment
import flipboard.app.R
import flipboard.flip.FlipView
import flipboard.io.FavoritesManager
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User.UserEventType
import flipboard.toolbox.observeOnMainThread
import flipboard.util.bindToHost

class SectionFragment2 : PageFragment() {

    val navFrom by StringArgument(SectionArgs.navFromKey)
    private val showToolbar by BooleanArgument(SectionArgs.showToolbarKey)
    /**
     * Read under the key held in extraLaunchedFromOtherApp, so this flag is the fromOtherApp value passed
     * to newInstance, not the toolbar setting.
     */
    private val launchedFromOtherApp by BooleanArgument(extraLaunchedFromOtherApp)
    val sectionId by StringArgument(SectionArgs.sectionIdKey)

    /**
     * Stays null until setupPresenter runs. Every use goes through a safe call, so the view and
     * state methods do nothing before then.
     */
    var sectionPresenter: SectionView? = null

    init {
        // The fragment and its presenter survive configuration changes rather than being rebuilt.
        retainInstance = true
    }

    companion object Factory {
        fun newInstance(sectionId: String, navFrom: String, fromOtherApp: Boolean): SectionFragment2 {
            val args: Bundle = Bundle(2)
            args.putString(SectionArgs.sectionIdKey, sectionId)
            args.putString(SectionArgs.navFromKey, navFrom)
            // Every instance made here has the toolbar turned on. The caller has no way to change
            // that.
            args.putBoolean(SectionArgs.showToolbarKey, true)
            args.putBoolean(extraLaunchedFromOtherApp, fromOtherApp)
            return SectionFragment2().apply {
                arguments = args
            }
        }

        const val EXTRA_INITIAL_PAGE_INDEX = "extra_initial_page_index"
        /**
         * This is mutable, so the key stored by newInstance and the key read by
         * launchedFromOtherApp are only the same while it keeps its value.
         */
        var extraLaunchedFromOtherApp = "extra_launched_from_samsung";
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The quick path uses sections the current user already has. Favorites are fetched only
        // when this lookup misses.
        val section = FlipboardManager.instance.currentUser.findSection(sectionId)
        if(section != null) {
            setupPresenter(section)
        } else {
            // The result arrives later on the main thread. It is bound to this fragment, so it
            // stops when the fragment goes away.
            FavoritesManager.fetchFavorites().observeOnMainThread().bindToHost(this).doOnNext { sections->
                sections.firstOrNull { it.matchesRemoteId(sectionId) }?.let { section ->
                    setupPresenter(section)
                } ?: run {
                    // If no fetched favorite has a matching remote id, nothing can be shown, so
                    // the activity closes.
                    hostActivity?.finish()
                }

            }.subscribe()
        }

        //if a magazine or board is removed while in this fragment, finish the activity
        FlipboardManager.instance.currentUser.eventBus.observeMessages(UserEventType.MAGAZINE_REMOVED, UserEventType.BOARD_REMOVED)
                .bindToHost(this)
                .observeOnMainThread()
                .doOnNext {
                    // No check is made here of which magazine or board was removed. Any event of
                    // either type closes the activity.
                    hostActivity?.finish()
                }.subscribe()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // If favorites are still being fetched, the presenter is null. This returns no view, and
        // the presenter's own state is restored only if it exists by now.
        sectionPresenter?.initialize(savedInstanceState?.getBundle("section_presenter"))
        sectionPresenter?.pager?.apply {
            id = R.id.section_flip_view
            // Tablets flip pages sideways and phones flip them up and down.
            orientation = if (FlipboardManager.instance.isTablet()) FlipView.Orientation.HORIZONTAL else FlipView.Orientation.VERTICAL
        }
        return sectionPresenter?.contentView
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // This is stored under the same key that onCreateView reads. A null presenter saves a null
        // bundle.
        outState.putBundle("section_presenter", sectionPresenter?.saveState())
    }

    override fun onDestroyView() {
        super.onDestroyView()
        sectionPresenter?.destroy()
    }

    private fun setupPresenter(section: Section) {
        // The activity is handed over as a lambda, so the presenter reads hostActivity when it
        // needs it, not once here.
        sectionPresenter = SectionView(navFrom, showToolbar, section, this, launchedFromOtherApp) { hostActivity }
        sectionPresenter?.apply {
            needsPullToRefresh = true
            usageTracker.count++
        }
    }

}
