/*
 * Builds a board-picker page that lists recommended and editorial topic boards, leaves out topics
 * the user already follows, and lets the user search for more topics. loadRecommendedBoards
 * fetches the recommendations and then the favorites off the main thread. It stores the result and
 * calls setSectionsBoards, which builds the `boards` list and shows it through updateBoardsList.
 * Search results are shown through updateBoardsList too, and an identity check against `boards`
 * tells back-press handling whether search results are on screen. setProgress maps a 0..1 value
 * onto the mask, search bar, bottom line and search icon.
 */
package flipboard.gui.board

import android.animation.FloatEvaluator
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.BoringLayout
import android.text.Editable
import android.text.InputFilter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewStub
import android.view.inputmethod.InputMethodManager
import rx.functions.Action0
import rx.functions.Action1
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLChameleonImageView
import flipboard.gui.SectionSearchBar
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.board.BoardsRecyclerView.CustomBoardInfo
import flipboard.gui.board.BoardsRecyclerView.HeaderInfo
import flipboard.gui.board.BoardsRecyclerView.SearchResultTopicInfo
import flipboard.io.FavoritesManager
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.RecommendedBoards
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.service.User
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FeedTextUtil
import flipboard.util.FirstLaunchHelper2
import flipboard.util.bindToView

/**
 * onBoardClick may be null; it is invoked for every tapped board except the custom entry in a
 * topic locale, which focuses the search field instead.
 */
class BoardCreatorView(private val activity: FlipboardActivity, onBoardClick: ((TopicInfo) -> Unit)?) {
    val root: View = LayoutInflater.from(activity).inflate(R.layout.board_creator, null)
    /**
     * At or below this progress the mask is shown: fully opaque at 0, fully transparent at 0.2,
     * e.g. 0.1 gives alpha 0.5.
     */
    private val hideThreshold = 0.2f
    /**
     * From this progress up to 1 the search icon fades in and slides from its measured width to
     * its resting position.
     */
    private val showThreshold = 0.9f
    /**
     * The bottom line fades in from this progress, e.g. 0.875 gives alpha (0.875 - 0.75) / 0.25 =
     * 0.5.
     */
    private val bottomLineThreshold = 0.75f
    private val mask: View = root.findViewById<View>(R.id.board_creator_mask) as View
    private val searchIconView = root.findViewById<View>(R.id.board_creator_search_icon) as FLChameleonImageView
    private val searchBar = root.findViewById<View>(R.id.board_creator_input) as SectionSearchBar
    private val bottomLine: View = root.findViewById<View>(R.id.board_creator_bottom_line) as View
    private val boardsList = root.findViewById<View>(R.id.board_creator_boards_list) as BoardsRecyclerView
    private val loadingIndicator: View = root.findViewById<View>(R.id.board_creator_loading_indicator) as View
    private val loadingFailedViewStub = root.findViewById<View>(R.id.board_creator_loading_failed_viewstub) as ViewStub
    private val recommendationsHeaderTitle by root.bindString(R.string.vertical_group_for_you)
    private val defaultListHeaderTitle by root.bindString(R.string.vertical_group_popular)
    private val relatedHeaderTitle by root.bindString(R.string.related_title)
    private val findMoreTitle by root.bindString(R.string.find_more_verticals_placeholder)
    private val createCustomTitle by root.bindString(R.string.vertical_create_placeholder_title)
    private val searchIconColor by root.bindColor(R.color.brand_red)
    private val clearIconColor by root.bindColor(R.color.gray_medium)
    /**
     * Last list built by setSectionsBoards; updateBoardsList compares against this exact instance,
     * so an equal but different list counts as not current.
     */
    private var boards = listOf<TopicInfo>()
    private var isShowingCurrentBoards = true
    private val floatEvaluator = FloatEvaluator()
    /**
     * When set, the search bar is disabled, the search icon is GONE and recommendedResults are
     * skipped, leaving only editorial boards.
     */
    private val searchDisabled = !FlipboardManager.instance.isTopicLocale
    /**
     * Ratio of the hint text size after shrinking to before, e.g. 20px shrunk to 15px gives 0.75,
     * and padding 16 gives headerOffset 4.
     */
    val textScale: Float
    val headerOffset: Float
    /**
     * Previous progress, kept so setProgress can tell when the value moves away from exactly 1.
     */
    private var progress: Float = 0F
    private var recommendedBoards: RecommendedBoards? = null
    private var loadingFailedView: LoadingFailedHolder? = null
    /**
     * Tracks whether the search field has text; the search icon click either clears the text or
     * opens the keyboard based on it.
     */
    private var searchActive: Boolean = false

    init {
        // The fetch finishes asynchronously on the main thread, so the listeners below are set up
        // before any results are shown.
        loadRecommendedBoards()
        boardsList.onBoardClick = { board ->
            val inputMethodManager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            if (board is CustomBoardInfo && FlipboardManager.instance.isTopicLocale) {
                // The custom board entry moves focus to the search field instead of opening a board
                searchBar.requestFocus()
                inputMethodManager.showSoftInput(searchBar, 0)
            } else {
                inputMethodManager.hideSoftInputFromWindow(root.windowToken, 0)
                onBoardClick?.invoke(board)
            }
        }
        boardsList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            private var scrollState = RecyclerView.SCROLL_STATE_IDLE

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // The keyboard is hidden only when a scroll starts from idle, not on
                // dragging-to-settling changes.
                if (scrollState == RecyclerView.SCROLL_STATE_IDLE && newState != RecyclerView.SCROLL_STATE_IDLE) {
                    ScreenUtil.hideKeyboard(activity)
                }
                scrollState = newState
            }
        })
        searchBar.isEnabled = !searchDisabled
        searchBar.setHintTextColor(if (searchDisabled) android.support.v4.content.ContextCompat.getColor(activity, R.color.text_black)
        else android.support.v4.content.ContextCompat.getColor(activity, R.color.gray_light))
        val hint = activity.getString(if (searchDisabled) R.string.find_your_passion_title_intl
        else R.string.find_your_passion_title).toUpperCase()
        searchBar.hint = hint
        // AllCaps keeps typed text uppercase to match the uppercased hint.
        searchBar.filters = arrayOf<InputFilter>(InputFilter.AllCaps())
        searchBar.setQueryType("vertical")
        searchBar.setSearchResultObserver(object : SectionSearchBar.SearchResultObserver {
            override fun onResults(resultCategories: MutableList<SearchResultCategory>, query: String) {
                val results = mutableListOf<TopicInfo>()
                for (category in resultCategories) {
                    // Only the "topic" category is used; results in other categories are dropped.
                    if (category.category == "topic") {
                        // Everything from the first title that doesn't match the query on goes under the related header
                        var hasHeader = false
                        for (item in category.searchResultItems) {
                            // Matching ignores case. With query "cat" and items "Cats", "Pets",
                            // "Catering", the header goes before "Pets" and "Catering" is also
                            // flagged related, since hasHeader never resets. Items with null
                            // titles never start the header.
                            if (!hasHeader && item.title != null && !item.title.contains(query, true)) {
                                results.add(HeaderInfo(relatedHeaderTitle, true))
                                hasHeader = true
                            }
                            results.add(SearchResultTopicInfo(hasHeader).apply {
                                feedType = Section.FEED_TYPE_TOPIC
                                remoteid = item.remoteid as String
                                title = item.title
                                customizationType = item.customizationType
                            })
                        }
                    }
                }
                // results is a new list, so updateBoardsList marks isShowingCurrentBoards false
                // and Back clears the search instead of leaving.
                root.post {
                    updateBoardsList(results)
                }
            }

            override fun onClear() {
                // Passing the stored `boards` instance makes the identity check true again.
                updateBoardsList(boards)
            }

            override fun onError(t: Throwable) {
            }
        })
        searchBar.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(editable: Editable?) {
                if (editable.isNullOrEmpty()) {
                    searchActive = false
                    searchIconView.setImageResource(R.drawable.search)
                    searchIconView.setDefaultColor(searchIconColor)
                } else {
                    searchActive = true
                    searchIconView.setImageResource(R.drawable.icon_clear)
                    searchIconView.setDefaultColor(clearIconColor)
                }
            }
        })
        val resources = activity.resources
        val padding = resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)
        // Width available for the hint: screen width minus padding, minus the icon width when
        // search is enabled.
        var maxTextWidth = ScreenUtil.screenWidth() - padding
        if (searchDisabled) {
            searchIconView.visibility = View.GONE
        } else {
            searchIconView.setOnClickListener {
                if (searchActive) {
                    // Setting empty text lets the text watcher reset searchActive and the icon to
                    // search.
                    searchBar.setText(null as CharSequence?)
                } else {
                    searchBar.requestFocus()
                    ScreenUtil.showKeyboard(activity, searchBar, InputMethodManager.SHOW_IMPLICIT)
                }
            }
            maxTextWidth -= resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_search_icon_width)
        }
        // textScale is derived from the text size read before and after shrinkTextToFit runs on
        // the hint.
        val originalTextSize = searchBar.textSize
        FeedTextUtil.shrinkTextToFit(searchBar, searchBar.hint, maxTextWidth,
                resources.getDimensionPixelSize(R.dimen.home_carousel_board_creation_page_header_min_text_size),
                ScreenUtil.displayMetrics.density, BoringLayout.Metrics())
        textScale = searchBar.textSize / originalTextSize
        headerOffset = padding * (1 - textScale)
        // Starts collapsed; progress is already 0, so no keyboard hide is triggered.
        setProgress(0f)
        // Any favorites change rebuilds the list from the latest recommendations, for as long as
        // root is bound.
        FavoritesManager.favoritesSubject.observe().bindToView(root).observeOnMainThread().doOnNext(Action1<FavoritesManager.FavoritesEvent> { event ->
            if (event is FavoritesManager.FavoritesEvent.SectionsUpdatedEvent) {
                setSectionsBoards(event.sectionList)
            }
        }).subscribe(EmptyObserver())
        // Back clears the search results before leaving the page
        val backPressedListener = object : FlipboardActivity.OnBackPressedListener {
            override fun handleBackPressed(): Boolean {
                // Returning true consumes Back only while search results are shown.
                return if (!isShowingCurrentBoards) {
                    searchBar.setText(null as CharSequence?)
                    true
                } else {
                    false
                }
            }
        }
        root.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // The back listener lives only while attached; the reload subscriptions are tied
                // to root through bindToView and restarted on each attach.
                activity.addOnBackPressedListener(backPressedListener)
                FlipboardManager.instance.currentUser.eventBus.observeMessages(User.UserEventType.BOARDS_CHANGED, User.UserEventType.BOARD_REMOVED)
                        .bindToView(root).observeOnMainThread().doOnNext(Action1<Any> { loadRecommendedBoards() }).subscribe()
                ConfigSettingStore.getConfigUpdates().observe()
                        .bindToView(root).observeOnMainThread().doOnNext(Action1<Any> { loadRecommendedBoards() }).subscribe()
            }

            override fun onViewDetachedFromWindow(v: View) {
                activity.removeOnBackPressedListener(backPressedListener)
            }
        })
    }

    private fun loadRecommendedBoards() {
        loadingIndicator.visibility = View.VISIBLE
        loadingFailedView?.hide()
        // Filled inside the flatMap and read in the main-thread doOnNext, which runs after it for
        // the same emission.
        var favorites: List<Section> = emptyList()
        // Recommendations load first, then favorites; the emitted value is still the
        // recommendations, with favorites carried through the captured variable.
        FlipboardManager.instance.flapClient.client.getRecommendedBoards().subscribeOnIo()
                .flatMap { boards: RecommendedBoards ->
                    FavoritesManager.fetchFavorites().doOnNext(Action1<List<Section>> { favorites = it }).map { boards }
                }
                .observeOnMainThread()
                .doOnNext(Action1<RecommendedBoards> { boards ->
                    recommendedBoards = boards
                    // Rebuilding here also clears any search text.
                    setSectionsBoards(favorites)
                })
                .doOnCompleted(Action0 {
                    loadingIndicator.visibility = View.GONE
                    // Hides the failure view left from an earlier attempt once a load completes.
                    loadingFailedView?.hide()
                })
                .doOnError(LoadingFailedAction())
                .subscribe(EmptyObserver())
    }

    fun setSectionsBoards(userFavoritesList: List<Section>) {
        // Topics the user already follows are left out of the suggestions
        val favoriteTitles = userFavoritesList.filter { it.isTopic() }.mapNotNull { it.title }
        val items = ArrayList<TopicInfo>()
        if (!searchDisabled) {
            recommendedBoards?.recommendedResults?.let { recommendedResults ->
                val newBoards = recommendedResults.filter { !favoriteTitles.contains(it.title) }
                if (newBoards.isNotEmpty()) {
                    items.add(HeaderInfo(recommendationsHeaderTitle))
                    items.addAll(newBoards)
                }
            }
        }
        recommendedBoards?.editorialResults?.let { editorialResults ->
            val newBoards = editorialResults.filter { !favoriteTitles.contains(it.title) }
            if (newBoards.isNotEmpty()) {
                // The popular header appears only when a recommendations block was added before
                // it; otherwise editorial boards are listed without a header.
                if (items.isNotEmpty()) {
                    items.add(HeaderInfo(defaultListHeaderTitle))
                }
                items.addAll(newBoards)
            }
        }
        // The custom entry is always the last item, with a title that depends on the topic locale.
        items.add(CustomBoardInfo(if (FlipboardManager.instance.isTopicLocale) findMoreTitle else createCustomTitle))
        boards = items
        // Clearing the search keeps stale results from hiding the rebuilt list.
        searchBar.setText(null as CharSequence?)
        updateBoardsList(boards)
    }

    fun setProgress(value: Float) {
        if (value <= hideThreshold) {
            mask.alpha = (hideThreshold - value) / hideThreshold
            mask.visibility = View.VISIBLE
        } else {
            mask.visibility = View.INVISIBLE
        }
        // The search bar becomes usable only at exactly full progress.
        if (value == 1f) {
            searchBar.visibility = View.VISIBLE
        } else {
            searchBar.visibility = View.INVISIBLE
            // Hides the keyboard only on the step away from 1, not on every update below 1.
            if (progress == 1f) {
                ScreenUtil.hideKeyboard(activity)
            }
        }
        progress = value
        if (value >= bottomLineThreshold) {
            // (1 - 0.75) maps the range 0.75..1 onto alpha 0..1.
            bottomLine.alpha = (value - bottomLineThreshold) / (1 - bottomLineThreshold)
            bottomLine.visibility = View.VISIBLE
        } else {
            bottomLine.visibility = View.INVISIBLE
        }
        // GONE means search is disabled; the icon is then never shown.
        if (searchIconView.visibility != View.GONE) {
            if (value >= showThreshold) {
                val alpha = (value - showThreshold) / (1 - showThreshold)
                // At value 0.95, alpha is (0.95 - 0.9) / 0.1 = 0.5 and the offset is half the
                // icon's measured width, reaching 0 at progress 1.
                val offset = floatEvaluator.evaluate(alpha, searchIconView.measuredWidth, 0f)
                searchIconView.translationX = offset
                searchIconView.alpha = alpha
                searchIconView.visibility = View.VISIBLE
            } else {
                searchIconView.visibility = View.INVISIBLE
            }
        }
    }

    fun updateBoardsList(boardsList: List<TopicInfo>) {
        // Identity, not equality, decides whether the current boards are shown.
        isShowingCurrentBoards = boardsList === boards
        this.boardsList.setBoards(boardsList)
        // Each new list scrolls back to the top.
        this.boardsList.smoothScrollToPosition(0)
    }

    private inner class LoadingFailedAction : Action1<Throwable> {
        override fun call(throwable: Throwable) {
            loadingIndicator.visibility = View.GONE
            // The stub is inflated only once; later failures reuse the holder, whose retry
            // callback reloads the boards.
            if (loadingFailedView == null) {
                loadingFailedView = LoadingFailedHolder(loadingFailedViewStub.inflate()) { loadRecommendedBoards() }
            }
            loadingFailedView?.let { holder ->
                if (FlipboardManager.instance.networkManager.isConnected()) {
                    holder.titleView.text = holder.errorTitle
                    holder.subtitleView.text = holder.errorSubtitle
                } else {
                    holder.titleView.text = holder.offlineTitle
                    holder.subtitleView.text = holder.offlineSubtitle
                }
                holder.itemView.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        @JvmStatic
        fun trackEnter() {
            // Submits a first-launch usage event with the enter action when the page is entered.
            FirstLaunchHelper2.createFirstLaunchEvent(UsageEvent.EventAction.enter).submit()
        }
    }
}
