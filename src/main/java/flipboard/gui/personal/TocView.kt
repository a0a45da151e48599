/*
 * Shows the user's followed sections, minus a leading cover story, as a two-column tile grid with
 * a search field and a filter/sort sheet, and lets the full list be reordered by dragging.
 * setSections copies the user's sections into allSections, and applyFilter derives visibleSections
 * from it, which is the only list the adapter, the click handlers and the refresh logic index
 * into. Scrolling, pull-to-refresh and section-change events all end in refreshStaleSections,
 * which asks FeedUpdater to refresh stale sections near the visible range. Drag moves are written
 * back to the user with a one-slot offset for the cover story, and sectionUpdatesPaused makes the
 * change event that follows be skipped.
 */
package flipboard.gui.personal

import android.content.Context
import android.os.SystemClock
import android.support.v4.content.ContextCompat
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import flipboard.activities.ContentDrawerActivity
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.FLSwipeRefreshLayout
import flipboard.gui.GridSpacingItemDecoration
import flipboard.gui.ViewBinder
import flipboard.gui.reorder.ItemTouchCallback
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.PopupMenuHelper
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.Formatter
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.util.bindToView
import flipboard.util.BottomActionSheet
import flipboard.util.Navigator
import flipboard.util.getActivity
import flipboard.gui.section.adapter.SectionOptionsMenu
import flipboard.toolbox.usage.UsageEvent
import java.util.Comparator
import java.util.concurrent.TimeUnit

/**
 * activityProvider may return null, in which case tile taps and the overflow menu do nothing;
 * onSearchTouch is optional and only runs when the search field is pressed.
 */
class TocView(
        context: Context,
        private val activityProvider: () -> FlipboardActivity?,
        private val onSearchTouch: (() -> Unit)?
) {
    /**
     * Inflated with no parent, so the owner must add contentView to a hierarchy itself.
     */
    val contentView: View = LayoutInflater.from(context).inflate(R.layout.toc, null)
    private val filterBarContainer: View = contentView.findViewById<View>(R.id.toc_filter_bar_container) as View
    private val searchBar: EditText = contentView.findViewById<View>(R.id.toc_search_bar) as EditText
    private val filterButton: FLChameleonImageView = contentView.findViewById<View>(R.id.toc_filter_button) as FLChameleonImageView
    private val swipeRefreshLayout: FLSwipeRefreshLayout = contentView.findViewById<View>(R.id.toc_swipe_refresh_layout) as FLSwipeRefreshLayout
    private val recyclerView: RecyclerView = contentView.findViewById<View>(R.id.toc_recyclerview) as RecyclerView
    /**
     * Written only by applyFilter; canDropOn and the overflow menu's "move to top" item both read
     * it.
     */
    private var dragEnabled = false

    /**
     * Each section maps to exactly one of the last three values through filterOf, while ALL passes
     * every section.
     */
    enum class SectionFilter {
        ALL,
        PROFILES,
        MAGAZINES,
        SOCIAL_SOURCES
    }

    enum class SortOrder {
        USER_DEFINED,
        ALPHABETICAL
    }

    /**
     * filterBarHeight is used three ways: to push the refresh spinner below the bar, in the grid
     * spacing, and as the farthest the bar can slide up.
     */
    private val filterBarHeight: Int by ViewBinder.bindDimen(context, R.dimen.toc_filter_bar_height)
    private val swipeRefreshOffset: Int by ViewBinder.bindDimen(context, R.dimen.home_carousel_pull_to_refresh_offset)
    private val grayMedium: Int by ViewBinder.bindColor(context, R.color.gray_medium)
    private val brandRed: Int by ViewBinder.bindColor(context, R.color.brand_red)
    private val gridAdapter = TocGridAdapter()
    private val gridLayoutManager = GridLayoutManager(context, 2, LinearLayoutManager.VERTICAL, false)

    /**
     * allSections keeps the user's order without the cover story; visibleSections is the filtered
     * and sorted view whose indices are the adapter positions.
     */
    private val allSections = java.util.ArrayList<Section>()
    private val visibleSections = java.util.ArrayList<Section>()
    /**
     * The last applied filter, query and order; applyFilter overwrites all three at its end, so
     * callers change one and pass the stored values for the rest.
     */
    private var sectionFilter = SectionFilter.ALL
    private var searchText: CharSequence = ""
    private var sortOrder = SortOrder.USER_DEFINED

    init {
        // setCompoundDrawables uses the drawable's bounds as set, so the bounds must be filled in
        // before the call or the icon would not show at its size.
        val searchIcon = ContextCompat.getDrawable(context, R.drawable.search)!!
        searchIcon.colorFilter = ColorUtils.getColorFilter(context, R.color.gray_medium)
        searchIcon.setBounds(0, 0, searchIcon.intrinsicWidth, searchIcon.intrinsicHeight)
        searchBar.setCompoundDrawables(searchIcon, null, null, null)

        // Waits until typing stops for 500 ms, then reapplies on the main thread and scrolls to
        // the top; textChanges also emits the current text on subscription, so one such pass runs
        // shortly after construction.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchBar).debounce(500L, TimeUnit.MILLISECONDS).observeOnMainThread().doOnNext { query ->
            applyFilter(sectionFilter, query, sortOrder, true)
        }.subscribe()

        // Returning false leaves the touch to the EditText, so the cursor and keyboard still
        // behave normally after the callback.
        searchBar.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                onSearchTouch?.invoke()
                searchBar.requestFocus()
            }
            false
        }

        // Each entry changes exactly one of sort order or filter and keeps the other plus the
        // current search text; the checked marks reflect the state at the moment the sheet opens.
        filterButton.setOnClickListener {
            val action = BottomActionSheet(context)
            action.addActionFromResources(R.string.sort_toc_tiles_by_my_order, checkedState=(sortOrder == SortOrder.USER_DEFINED)) { applyFilter(sectionFilter, searchText, SortOrder.USER_DEFINED, true) }
            action.addActionFromResources(R.string.sort_toc_tiles_alphabetical, checkedState=(sortOrder == SortOrder.ALPHABETICAL)) { applyFilter(sectionFilter, searchText, SortOrder.ALPHABETICAL, true) }
            action.addDivider()
            action.addActionFromResources(R.string.all_tiles, checkedState=(sectionFilter == SectionFilter.ALL)) { applyFilter(SectionFilter.ALL, searchText, sortOrder, true) }
            action.addActionFromResources(R.string.sort_toc_tiles_by_just_people, checkedState=(sectionFilter == SectionFilter.PROFILES)) { applyFilter(SectionFilter.PROFILES, searchText, sortOrder, true) }
            action.addActionFromResources(R.string.sort_toc_tiles_by_just_magazines, checkedState=(sectionFilter == SectionFilter.MAGAZINES)) { applyFilter(SectionFilter.MAGAZINES, searchText, sortOrder, true) }
            action.addActionFromResources(R.string.sort_toc_tiles_by_social_sources, checkedState=(sectionFilter == SectionFilter.SOCIAL_SOURCES)) { applyFilter(SectionFilter.SOCIAL_SOURCES, searchText, sortOrder, true) }
            action.show()
        }
        // Both offsets are shifted by the filter bar height so the spinner starts and rests below
        // the bar rather than behind it.
        swipeRefreshLayout.setProgressViewOffsets(filterBarHeight, swipeRefreshOffset + filterBarHeight)
        swipeRefreshLayout.setColorSchemeResources(R.color.brand_red)

        recyclerView.layoutManager = gridLayoutManager
        val gridDecor = flipboard.gui.ItemSpacingDecoration(2, filterBarHeight)
        recyclerView.addItemDecoration(gridDecor)
        val divider = GridSpacingItemDecoration(context)
        recyclerView.addItemDecoration(divider)

        // Drag gestures reach gridAdapter through onItemSwapped while moving, onItemMoved on
        // release and canDropOn to allow a drop.
        val touchHelper = ItemTouchHelper(ItemTouchCallback(gridAdapter, gridLayoutManager, true))
        touchHelper.attachToRecyclerView(recyclerView)

        recyclerView.adapter = gridAdapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var recyclerViewScrollState: Int = 0
            private var filterBarTranslationY: Float = 0.toFloat()

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshStaleSections(false)
                }

                // The keyboard is hidden only on the change out of idle, so it happens once per
                // scroll gesture rather than on every state change.
                if (recyclerViewScrollState == RecyclerView.SCROLL_STATE_IDLE &&
                        newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ScreenUtil.hideSoftKeyboard(contentView.getActivity())
                }

                recyclerViewScrollState = newState
            }

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // RecyclerView reports a zero scroll after a layout pass, so a data change that
                // alters the visible range also triggers a staleness check.
                if (dx == 0 && dy == 0) {
                    refreshStaleSections(false)
                }

                // Slide the filter bar along with the list, by at most its own height.
                val newValue = filterBarTranslationY - dy
                val minValue = -filterBarHeight.toFloat()
                // filterBarTranslationY stays between -filterBarHeight and 0, so the bar hides at most
                // fully and never moves below its resting place; e.g. height 48 and scrolling 100 down
                // gives -48.
                filterBarTranslationY = newValue.coerceIn(minValue, 0f)
                filterBarContainer.translationY = filterBarTranslationY
            }
        })

        // Fills the grid once at construction; later changes arrive through the event subscription
        // below.
        val sections = FlipboardManager.instance.currentUser.sections
        setSections(sections)

        // Zeroing fetchTime makes every visible section count as stale in refreshStaleSections,
        // since elapsed time since boot then exceeds ten minutes once the device has been up that
        // long.
        swipeRefreshLayout.setOnRefreshListener {
            for (section in FlipboardManager.instance.userSections) {
                section.fetchTime = 0
            }
            refreshStaleSections(true)
        }

        // The subscription is made on each attach; detaching does nothing here.
        swipeRefreshLayout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                FlipboardManager.instance.currentUser.eventBus
                        .observeMessages(User.UserEventType.SECTIONS_CHANGED)
                        .bindToView(v)
                        .observeOnMainThread()
                        .doOnNext { event ->
                            if (!sectionUpdatesPaused) {
                                val sections = event.user.sections
                                setSections(sections)
                                refreshStaleSections(false)
                            }
                            sectionUpdatesPaused = false
                        }.subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
            }
        })
    }

    fun scrollToTop() {
        recyclerView.smoothScrollToPosition(0)
    }

    /**
     * The input list is never modified; applyFilter is called without scrolling so a background
     * update keeps the user's scroll position.
     */
    private fun setSections(newSections: List<Section>) {
        // Clone the list from user.
        val sections = java.util.ArrayList<Section>(newSections)
        // Only a cover story in first place is dropped; one elsewhere stays in the grid.
        if (sections.firstOrNull()?.isCoverStories == true) {
            // Remove cover story from list.
            sections.removeAt(0)
        }

        allSections.clear()
        allSections.addAll(sections)

        applyFilter(sectionFilter, searchText, sortOrder, false)
    }

    /**
     * The result lands in visibleSections and the adapter is told the whole data set changed, so
     * no item animations run.
     */
    private fun applyFilter(filter: SectionFilter, query: CharSequence, order: SortOrder, scrollToTop: Boolean) {
        visibleSections.clear()
        val noFilter = filter == SectionFilter.ALL
        // A query of only whitespace counts as no query.
        val noQuery = query.isBlank()
        val userDefined = (order == SortOrder.USER_DEFINED)

        // With no filter, no query and user order, visibleSections is an exact copy of
        // allSections, which is what keeps drag indices valid for both lists.
        if (noFilter && noQuery && userDefined) {
            visibleSections.addAll(allSections)
        } else {
            var sections = allSections.asSequence()
            if (!noFilter) {
                sections = sections.filter { filter == filterOf(it) }
            }
            if (!noQuery) {
                // Sections without a title never match a non-blank query.
                sections = sections.filter { it.displayTitle?.contains(query, ignoreCase = true) == true }
            }
            var finalList: Iterable<Section> = sections.asIterable()
            if (order == SortOrder.ALPHABETICAL) {
                // sortedWith is stable, so sections with equal titles keep their user-defined
                // order.
                finalList = finalList.sortedWith(SectionTitleComparator())
            }
            visibleSections.addAll(finalList)
        }
        gridAdapter.notifyDataSetChanged()
        if (scrollToTop) {
            scrollToTop()
        }

        // Reordering by drag is only possible while the full, unsorted list is shown.
        dragEnabled = (noFilter && noQuery && userDefined)

        // Saved after use, so the comparisons above see the new arguments, not the previous state.
        sectionFilter = filter
        searchText = query
        sortOrder = order

        // The button turns red when a type filter or alphabetical sort is active; a search query
        // alone leaves it gray.
        filterButton.defaultColor = if (noFilter && userDefined) grayMedium else brandRed
    }

    // Set while a section move made here is being saved, so the resulting change event is skipped.
    private var sectionUpdatesPaused = false

    /**
     * Scans the visible range widened by two tiles on each side and sends the stale ones to
     * FeedUpdater; the spinner flag only matters for pull-to-refresh.
     */
    private fun refreshStaleSections(showProgressSpinner: Boolean) {
        val first = gridLayoutManager.findFirstVisibleItemPosition()
        val last = gridLayoutManager.findLastVisibleItemPosition()
        val total = last - first + 1

        tocSource.debug("Visible indices: [%s, %s] | total: %s", first, last, total)

        if (total != 0) {
            val sections = java.util.ArrayList<Section>(visibleSections)
            // Example: with first 4, last 9 and 10 sections, the window runs from 2 to min(11, 9),
            // so 2 through 9.
            val firstStale = Math.max(0, first - 2)
            val lastStale = Math.min(last + 2, sections.size - 1)

            tocSource.debug("Attempting to refresh sections at indices: %s -> %s", firstStale, lastStale)

            val staleSections = ArrayMap<Int, Section>(lastStale - firstStale + 1)

            val stalenessThreshold = 10 * 60 * 1000L  // 10 minutes
            val now = SystemClock.elapsedRealtime()
            for (i in firstStale..lastStale) {
                val section = sections[i]
                // A section is stale when more than ten minutes of elapsed realtime have passed
                // since its fetchTime.
                if (now - (section.fetchTime) > stalenessThreshold) {
                    staleSections.put(i, section)
                }
            }

            val numStale = staleSections.size
            if (numStale > 0) {
                for (i in 0..numStale - 1) {
                    tocSource.debug("Refreshing %s: %s", staleSections.keyAt(i), staleSections.valueAt(i).displayTitle)
                }
                // The second argument is the inverse of showProgressSpinner, so it is false on
                // pull-to-refresh and true for scroll or event checks.
                FeedUpdater.refreshSections(staleSections.values, !showProgressSpinner, 3)
            }

            // The spinner is cleared 800 ms later whether or not the refresh has finished, and
            // even when nothing was stale.
            swipeRefreshLayout.postDelayed(HideRefreshTask(this), 800)
        }
    }

    /**
     * A static nested class holding the TocView, posted to clear the refreshing spinner.
     */
    private class HideRefreshTask(private val view: TocView) : Runnable {
        override fun run() {
            view.swipeRefreshLayout.isRefreshing = false
        }
    }

    /**
     * compareValues orders a null title before any non-null one.
     */
    private class SectionTitleComparator : Comparator<Section> {
        override fun compare(left: Section, right: Section): Int {
            return compareValues(left.displayTitle, right.displayTitle)
        }
    }

    /**
     * Every position is an index into visibleSections, and item swaps also reorder allSections.
     */
    inner class TocGridAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemTouchCallback.ItemTouchAdapter {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return TocTileHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val vh = holder as TocTileHolder
            vh.tile.imageView.reset()
            // Placeholder color cycles by position, e.g. position 6 picks index 6 % 4 = 2, the
            // third color.
            vh.tile.placeholderColorRes = vh.placeholderColors[position % vh.placeholderColors.size]
            vh.tile.setSection(visibleSections[position])
            (vh.tile.findViewById<View>(R.id.toc_grid_tile_options) as View).setOnClickListener(vh.TileOverflowClickListener(position))
        }

        override fun getItemCount(): Int {
            return visibleSections.size
        }

        /**
         * The same indices are used for allSections and visibleSections, which only agree while
         * the two lists are identical, the state that sets dragEnabled.
         */
        override fun onItemSwapped(draggedViewHolder: RecyclerView.ViewHolder, hoverOverViewHolder: RecyclerView.ViewHolder) {
            val fromIndex = draggedViewHolder.getAdapterPosition()
            val toIndex = hoverOverViewHolder.getAdapterPosition()
            allSections.add(toIndex, allSections.removeAt(fromIndex))
            visibleSections.add(toIndex, visibleSections.removeAt(fromIndex))
            notifyItemMoved(fromIndex, toIndex)
        }

        /**
         * Called once when the drag ends with its overall start and end positions; the local list
         * is already reordered by the swaps, so only the user's copy is updated here.
         */
        override fun onItemMoved(fromIndex: Int, fromViewHolder: RecyclerView.ViewHolder, toIndex: Int, toViewHolder: RecyclerView.ViewHolder) {
            if (fromIndex != toIndex) {
                // Set before moveSection so the change event this produces is the one skipped.
                sectionUpdatesPaused = true
                // The user's list still holds the cover story at index 0.
                FlipboardManager.instance.currentUser.moveSection(fromIndex + 1, toIndex + 1)
            }
        }

        /**
         * Dropping is only allowed when the full, unsorted list is shown.
         */
        override fun canDropOn(viewHolder: RecyclerView.ViewHolder): Boolean {
            return dragEnabled
        }

        inner class TocTileHolder(parent: ViewGroup)
            : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.toc_grid_tile, parent, false)) {
            val tile = itemView as TocGridTile

            val placeholderColors = intArrayOf(
                    R.color.toc_tile_placeholder_1,
                    R.color.toc_tile_placeholder_2,
                    R.color.toc_tile_placeholder_3,
                    R.color.toc_tile_placeholder_4
            )

            init {
                tile.setOnClickListener { v ->
                    val position = (v.parent as RecyclerView).getChildLayoutPosition(v)
                    val section = visibleSections[position]
                    val activity = activityProvider()
                    if (activity != null) {
                        // In carousel mode the section opens through Navigator; in TOC mode it
                        // opens only if the activity is a ContentDrawerActivity, otherwise the tap
                        // does nothing.
                        when (FlipboardManager.instance.homeMode) {
                            FlipboardManager.HomeMode.HOME_CAROUSEL -> Navigator.openSection(activity, section, "toc")
                            FlipboardManager.HomeMode.TOC -> if (activity is ContentDrawerActivity) activity.openSection(section, "contentGuide")
                        }
                    }
                }
            }

            /**
             * The menu is built fresh on each click from the holder's current adapter position; a
             * holder with no position ignores the click.
             */
            inner class TileOverflowClickListener(val position: Int) : View.OnClickListener {
                override fun onClick(anchor: View) {
                    val position = adapterPosition
                    if (position == RecyclerView.NO_POSITION) return
                    val activity = activityProvider()
                    if (activity != null) {
                        val actionSheet = PopupMenuHelper(activity, anchor)
                        // Move-to-top targets user index 1, just after the cover story; e.g. the
                        // tile at position 5 moves from user index 6 to 1.
                        if (dragEnabled && position != 0) {
                            actionSheet.addActionItem(R.string.action_sheet_move_to_top) {
                                FlipboardManager.instance.currentUser.moveSection(position + 1, 1)
                            }
                        }
                        SectionOptionsMenu.showSectionOptions(actionSheet, itemView.getActivity(), visibleSections[position], UsageEvent.MethodEventData.overflow_menu, "toc", false)
                        actionSheet.addActionItem(R.string.unfollow_button) {
                            // The section is read when the menu item is chosen, using the position
                            // read when the menu was opened.
                            val sectionToRemove = visibleSections[position]
                            val confirm = AlertDialogFragment()
                            confirm.setTitle(R.string.remove_subscription_alert_title)
                            confirm.setMessage(Formatter.format(activity.getString(R.string.remove_subscription_alert_message),
                                    sectionToRemove.displayTitle))
                            confirm.setPositiveText(R.string.unfollow_button)
                            confirm.setNeutralText(R.string.cancel_button)
                            confirm.setListener(object : flipboard.gui.dialog.DialogListenerAdapter() {
                                override fun onPositive(dialog: android.support.v4.app.DialogFragment) {
                                    // Only the positive button unfollows; the neutral cancel
                                    // button simply dismisses.
                                    FlipboardManager.instance.currentUser.unfollowSection(sectionToRemove, "toc", null, null)
                                }
                            })
                            confirm.showIfAttached(activity, "unfollow_confirmation")
                        }
                        actionSheet.popupMenu.show()
                    }
                }
            }
        }
    }

    companion object {
        /**
         * The service check comes first, so a profile from any service other than "flipboard" is
         * grouped with social sources.
         */
        fun filterOf(section: Section): SectionFilter {
            if (section.service != "flipboard") {
                return SectionFilter.SOCIAL_SOURCES
            } else if (section.isProfile) {
                return SectionFilter.PROFILES
            } else {
                return SectionFilter.MAGAZINES
            }
        }
    }
}
