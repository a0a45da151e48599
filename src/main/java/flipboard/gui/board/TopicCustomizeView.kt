/*
 * Builds the bottom-sheet content for editing which topics a board follows. Construction inflates
 * the layout and loads the board's topics. Once that request settles, it fetches suggested topic
 * groups keyed by the root topic and adds them to the picker. Selection and search both act on the
 * picker. The done button diffs originalTopics against currentTopics and sends only the added and
 * removed ids, along with the version from the first load. Usage is logged after a save that
 * returns a board, or on dismissal when no such save happened.
 */
package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.b_2
import rx.functions.Func1
import rx.Observable
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.SectionSearchBar
import flipboard.gui.Toaster
import flipboard.gui.bindDimen
import flipboard.model.SearchResultCategory
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.CustomizeBoardResponse
import flipboard.model.flapresponse.TopicGroup
import flipboard.service.FeedUpdater
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

/**
 * navFrom and methodEventData are only copied into usage events; notifyDismissed runs from the
 * sheet callback registered at the end of init.
 */
class TopicCustomizeView(private val section: Section,
                         flipboardActivity: FlipboardActivity,
                         parentBottomSheet: BottomSheetLayout,
                         private val methodEventData: UsageEvent.MethodEventData?,
                         private val navFrom: String,
                         notifyDismissed: () -> Unit) {

    val contentView: View = LayoutInflater.from(flipboardActivity)
            .inflate(R.layout.board_topic_customize_view, parentBottomSheet, false)

    private val topicPicker = contentView.findViewById<View>(R.id.topic_customize_picker) as TopicPickerCloud
    private val searchBar = contentView.findViewById<View>(R.id.topic_customize_search_bar) as SectionSearchBar
    private val searchIcon = contentView.findViewById<View>(R.id.topic_customize_search_icon) as View
    private val navBackButton = contentView.findViewById<View>(R.id.topic_customize_nav_back_button) as View
    /**
     * Set from the board info response and used as the key for the customize request; stays null
     * if that response never arrives.
     */
    private var rootTopicId: String? = null
    /**
     * Becomes true only after a save returns an updated board; it sets the success flag and
     * decides whether dismissal logs usage.
     */
    private var hasChanged = false

    /**
     * Remote ids of these become the comma-joined target_id in usage events; replaced after each
     * save that returns a board.
     */
    private var subsections: List<TopicInfo> = emptyList()
    /**
     * Saving sends originalTopics minus currentTopics as removed and currentTopics minus
     * originalTopics as added; with original {A,B,C} and current {A,B,D}, C is removed and D
     * added.
     */
    var currentTopics = setOf<TopicInfo>()
    var originalTopics = setOf<TopicInfo>()

    val doneButton = contentView.findViewById<View>(R.id.topic_customize_done) as IconButton
    private val spacing: Int by contentView.bindDimen(R.dimen.topic_grid_spacing)

    init {
        // Width available to a row of topics is the screen width minus horizontal padding minus
        // three gaps, e.g. 1080 - 24 - 24 - 3*16 = 984 px.
        val rowWidth = ScreenUtil.getScreenWidth(flipboardActivity) -
                topicPicker.paddingLeft - topicPicker.paddingRight -
                3 * spacing
        topicPicker.topicRowLayoutResId = R.layout.board_related_topic_row
        topicPicker.topicPickerList = TopicRowManager(topicPicker.topicAdapter,
                rowWidth)
        topicPicker.adapter = topicPicker.topicAdapter

        // Board version from the server, sent back with the update.
        var version = -1

        // version is captured by the done handler, so a save sends what this response set, or -1
        // if none arrived. An exception inside doOnNext, such as first() on an empty results list,
        // is routed to onError and leaves the fields unset.
        FlipboardManager.instance.flapClient.getBoardInfo(section)
                .subscribeOnIo()
                .observeOnMainThread()
                .doOnNext { response ->
                    val toc = response.results.first()

                    // Every subsection the board returns starts selected in the picker.
                    toc.subsections.forEach {
                        it.isSelected = true
                    }

                    subsections = toc.subsections
                    topicPicker.addTopics(toc.subsections)
                    rootTopicId = toc.rootTopic?.remoteid
                    currentTopics = toc.subsections.toSet()
                    // Both sets start equal, so pressing done without changes sends nothing.
                    originalTopics = currentTopics
                    version = toc.version
                }
                .doOnTerminate {
                    // doOnTerminate runs after completion or error, so this request is made either
                    // way, with rootTopicId null when no board info arrived.
                    FlipboardManager.instance.flapClient.client.customizeBoard(rootTopicId).subscribeOnIo()
                        .flatMap(CustomizeGroupsMapper)
                        .observeOnMainThread()
                        .doOnNext {
                            // CustomizeGroupsMapper emits one TopicGroup per group, so this runs
                            // once per group and adds that group's subsections.
                            topicPicker.addTopics(it.subsections)
                            // Only for eligible sections are preselected suggestions marked
                            // selected and added to originalTopics, after which the adapter is
                            // told to redraw.
                            if (section.eligible) {
                                val preselectedTopics = it.subsections.filter { it.preselect }
                                preselectedTopics.forEach { it.isSelected = true }
                                originalTopics = originalTopics + preselectedTopics
                                topicPicker.topicAdapter.notifyDataSetChanged()
                            }
                        }
                        .doOnError {
                            // A failed suggestions request sets eligible to false on the section.
                            section.eligible = false
                        }
                        .subscribe(EmptyObserver())
                }
                .subscribe(EmptyObserver())

        topicPicker.onSelectedTopicsChangedListener = object : TopicPickerCloud.TopicsChangedListener {
            override fun onSelectedTopicsChanged(currentSelectedTopics: Map<String, TopicInfo>, topicInfo: TopicInfo) {
                // Picking a quasi topic switches to search mode and hides the tray; any other
                // change replaces originalTopics with the picker's selected values.
                if (topicInfo.isQuasiTopic) {
                    setSearchMode(true)
                    topicPicker.hideAllTopics()
                } else {
                    originalTopics = currentSelectedTopics.values.toSet()
                }
            }
        }

        searchBar.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    setSearchMode(true)
                    parentBottomSheet.a()

                    // Hide all the tray's topics since we are now in "Search Mode".
                    topicPicker.hideAllTopics()
                }
            }
        })

        searchBar.setSearchResultObserver(SearchResultListener())

        // Leaves search mode: it clears the query, restores the interest topics, moves focus off
        // the search bar and hides the keyboard.
        navBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                searchBar.setText("")
                setSearchMode(false)
                topicPicker.topicPickerList?.clearSearchResultsAndStartShowingInterestPickerTopics()
                contentView.requestFocus()
                ScreenUtil.hideSoftKeyboard(flipboardActivity)
            }
        })

        doneButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // An empty selection is refused with a toast, and nothing is sent.
                if (originalTopics.isEmpty()) {
                    Toaster.showFailToast(flipboardActivity, flipboardActivity.getString(R.string.personalize_deselect_all_error_message))
                } else {
                    val removedTopicIds: List<String?>?
                    val addedTopicIds: List<String?>?

                    val removedTopics = originalTopics - currentTopics
                    val addedTopics = currentTopics - originalTopics

                    /** Send the data to the server. */
                    if (removedTopics.isNotEmpty() || addedTopics.isNotEmpty()) {
                        // Each id list is null rather than empty when that side has no changes;
                        // for example, a save with only additions sends removedTopicIds as null.
                        removedTopicIds = if (removedTopics.isNotEmpty()) removedTopics.map { it.remoteid }
                        else null
                        addedTopicIds = if (addedTopics.isNotEmpty()) addedTopics.map { it.remoteid }
                        else null

                        // The button shows progress and stays disabled until the request
                        // terminates, so a second save cannot start while one is in flight.
                        doneButton.showLoading(flipboardActivity.getString(R.string.editing_magazine_progress_text))
                        doneButton.setEnabled(false)

                        FlipboardManager.instance.flapClient.client
                                .updateBoardAddAndRemoveSections(section.boardId, removedTopicIds, addedTopicIds, version)
                                .subscribeOnIo()
                                .observeOnMainThread()
                                .doOnTerminate {
                                    // Runs after success and error alike, restoring the button.
                                    doneButton.hideLoading()
                                    doneButton.setEnabled(true)
                                }
                                .doOnNext { boardsResponse ->
                                    val updatedSection = boardsResponse.results.firstOrNull()
                                    // Only a response containing a board counts as a change; its
                                    // subsections then replace those used for target_id before
                                    // logging.
                                    if (updatedSection != null) {
                                        markChanged()
                                        setSubsections(updatedSection.subsections)
                                        logEditUsage()
                                    }
                                }.doOnCompleted {
                                    // doOnCompleted runs even when the response held no board, so
                                    // the toast, the call to c and the refresh still happen.
                                    Toaster.showTextToast(flipboardActivity, flipboardActivity.getString(R.string.magazine_editing_updated_item_toast))
                                    parentBottomSheet.c()
                                    FeedUpdater.refreshSectionAuto(section, false)
                                }
                                .doOnError { _: Throwable -> Toaster.showFailToast(flipboardActivity, flipboardActivity.getString(R.string.please_try_again_later)) }
                                .subscribe(EmptyObserver())
                    } else {
                        // With no difference, the request is skipped and c is called on the sheet
                        // directly.
                        parentBottomSheet.c()
                    }
                }
            }
        })

        // The registered callback runs notifyDismissed, hides the keyboard, logs usage with
        // success 0 when no save returned a board, and then passes itself to b.
        parentBottomSheet.a(object : b_2 {
            override fun a(bottomSheetLayout: BottomSheetLayout) {
                notifyDismissed()
                ScreenUtil.hideSoftKeyboard(flipboardActivity)

                if (!hasChanged) {
                    logEditUsage()
                }

                bottomSheetLayout.b(this)
            }

        })
    }

    private fun setSubsections(list: List<TopicInfo>) {
        subsections = list
    }

    private fun setSearchMode(enabled: Boolean) {
        // Exactly one of the back button and the search icon is visible, depending on the mode.
        navBackButton.visibility =  if (enabled) View.VISIBLE else View.GONE
        searchIcon.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    private fun markChanged() {
        hasChanged = true
    }

    private fun logEditUsage() {
        var usageEvent = UsageTracker.sectionEvent(UsageEvent.EventCategory.magazine, UsageEvent.EventAction.edit, section)
        // success is 1 after any save that returned a board, otherwise 0.
        usageEvent.set(UsageEvent.CommonEventData.success, if (hasChanged) 1 else 0)
        usageEvent.set(UsageEvent.CommonEventData.type, UsageEvent.EventDataType.personalize)
        usageEvent.set(UsageEvent.CommonEventData.method, methodEventData)
        usageEvent.set(UsageEvent.CommonEventData.nav_from, navFrom)
        // target_id joins subsection remote ids with commas, e.g. ids t1 and t2 give "t1,t2".
        usageEvent.set(UsageEvent.CommonEventData.target_id,
                subsections.map { it.remoteid }.joinToString(","))
        usageEvent.set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
        usageEvent.submit()
    }

    /**
     * Flattens the customize response into one emission per group for flatMap.
     */
    private object CustomizeGroupsMapper : Func1<CustomizeBoardResponse, Observable<TopicGroup>> {
        override fun call(response: CustomizeBoardResponse) = Observable.from(response.groups)
    }

    inner class SearchResultListener : SectionSearchBar.SearchResultObserver {
        override fun onResults(categories: List<SearchResultCategory>?, query: String) {
            // A null category list is ignored; each category becomes its own list of topic-typed
            // entries built from each result's remote id and title.
            if (categories != null) {
                // Search results for a specific category.
                categories
                        .map { it.searchResultItems }
                        .forEach {
                            val searchResults = ArrayList<TopicInfo>()
                            it.forEach {
                                val existingTopicInfo = TopicInfo()
                                existingTopicInfo.feedType = Section.FEED_TYPE_TOPIC
                                existingTopicInfo.remoteid = it.remoteid as String
                                existingTopicInfo.title = it.title
                                searchResults.add(existingTopicInfo)
                            }
                            // One runnable is posted per category, so showSearchResults runs on
                            // the UI thread once for each category, in order.
                            contentView.post(SearchResultsRunnable(searchResults))
                        }
            }
        }

        override fun onError(t: Throwable) {
            // Do nothing.
        }

        override fun onClear() {
            // Clearing the query hides the tray topics rather than restoring them.
            topicPicker.hideAllTopics()
        }

        inner class SearchResultsRunnable(private val searchResults: List<TopicInfo>) : Runnable {
            override fun run() {
                topicPicker.showSearchResults(searchResults)
            }
        }
    }
}
