package flipboard.gui.board

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.TopicTagView
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager

/**
 * Manages rows shown in the topic picker.
 */
class TopicRowManager(private val adapter: TopicPickerCloud.TopicAdapter, width: Int) {
    /**
     * Base interface for topic picker rows.
     */
    interface Row {
        val viewType: Int

        companion object {
            const val TOPIC_TYPE = 0
            const val TEXT_TYPE = 1
        }
    }

    /**
     * Row that shows a list of topic tags.
     */
    class TopicRow : Row {
        /**
         * Holds at most four topics in practice, matching the limit passed to fillRow.
         */
        val topics = ArrayList<TopicInfo>(4)
        /**
         * Sum of measured widths with margins of the topics in this row, never more than rowWidth.
         */
        var usedWidth = 0
        override val viewType: Int
            get() = Row.TOPIC_TYPE
    }

    /**
     * Row that shows a text item.
     */
    class TextRow : Row {
        lateinit var title: String
        override val viewType: Int
            get() = Row.TEXT_TYPE
    }

    enum class DisplayMode {
        ORIGINAL_LIST, SEARCH_RESULTS, HIDE_ALL
    }

    // Copy of all topic data added so far.
    private val topics = ArrayList<TopicInfo>()

    // Selected topics, keyed by remote id.
    internal val topicsByRemoteId = HashMap<String, TopicInfo>()

    // All rows that exist, used when showing original list of topics.
    private val rows = ArrayList<Row>()
    private val topicRows = ArrayList<TopicRow>()
    private val textWidthCache = HashMap<String, Int>()

    // Rows shown in SEARCH_RESULTS mode.
    private val searchResultRows = ArrayList<Row>()

    /**
     * Neither this nor seenTopicIds is read or written by the code shown.
     */
    internal val pendingTopics = ArrayList<TopicInfo>()
    private val seenTopicIds = HashSet<String>()

    /**
     * HIDE_ALL returns a fresh empty list on each read, so callers see no rows.
     */
    val visibleRows: List<Row>
        get() = when (displayMode) {
            TopicRowManager.DisplayMode.SEARCH_RESULTS -> searchResultRows
            TopicRowManager.DisplayMode.HIDE_ALL -> ArrayList()
            else -> rows
        }

    /**
     * Every mode change rebuilds the whole adapter, since the visible list is swapped wholesale.
     */
    var displayMode = TopicRowManager.DisplayMode.ORIGINAL_LIST
        set(value) {
            field = value
            adapter.notifyDataSetChanged()
        }

    private val measureView: TopicTagView
    private val rowWidth: Int

    init {
        FlipboardManager.instance.let { flipboardManager ->
            val inflater = LayoutInflater.from(flipboardManager.appContext)
            // Inflated only to read its horizontal padding; it is never attached.
            val row = inflater.inflate(R.layout.board_related_topic_row, null) as ViewGroup
            measureView = inflater.inflate(R.layout.board_related_topic_view, row, false) as TopicTagView
            // Usable row width, e.g. width 1080 with 32 padding each side gives 1016.
            rowWidth = width - row.paddingLeft - row.paddingRight
        }
    }

    fun addTopics(newTopics: List<TopicInfo>) {
        // Drops topics whose remote id is already known; duplicates within newTopics itself are
        // kept.
        val topicsToAdd = newTopics.filter { newTopic ->
            topics.find { it.remoteid == newTopic.remoteid } == null
        }.toMutableList()
        topics.addAll(topicsToAdd)
        topicsToAdd.filter { it.isSelected }.forEach { topicsByRemoteId.put(it.remoteid, it) }

        // Top up the last existing row before creating new ones
        if (topicRows.isNotEmpty()) {
            val lastTopicRow = topicRows[topicRows.size - 1]
            // The last row changes on screen only in ORIGINAL_LIST mode, so other modes skip the
            // notification.
            if (fillRow(lastTopicRow, topicsToAdd, 4) && displayMode == TopicRowManager.DisplayMode.ORIGINAL_LIST) {
                adapter.notifyItemChanged(indexOfRow(lastTopicRow))
            }
        }

        // New rows are appended after every existing row, so their adapter range starts here.
        val startIndex = rows.size
        var addedRows = 0
        // Ends because each fillRow call removes at least one candidate: the first either fits an
        // empty row or is wider than a whole row and dropped.
        while (topicsToAdd.isNotEmpty()) {
            val topicRow = TopicRow()
            fillRow(topicRow, topicsToAdd, 4)
            topicRows.add(topicRow)
            rows.add(topicRow)
            addedRows++
        }
        if (displayMode == TopicRowManager.DisplayMode.ORIGINAL_LIST) {
            adapter.notifyItemRangeInserted(startIndex, addedRows)
        }
    }

    /**
     * Moves topics from [candidates] into [topicRow] while they fit. Topics wider than a whole row
     * are dropped from [candidates]. Returns true if any topic was added to the row.
     */
    internal fun fillRow(topicRow: TopicRow, candidates: MutableList<TopicInfo>, maxTopicsPerRow: Int): Boolean {
        val iterator = candidates.iterator()
        val consumedTopics = ArrayList<TopicInfo>()
        var addedTopic = false
        while (iterator.hasNext()) {
            val topic = iterator.next()
            // Widths are cached by title, so topics sharing a title are measured once.
            val topicWidth = textWidthCache[topic.title] ?: run {
                measureView.setTopicText(topic.title)
                // Mode 0 is UNSPECIFIED, so the tag reports its natural unwrapped width.
                measureView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
                val measuredWidth = MarginViewGroup.getMeasuredWidthWithMargins(measureView)
                textWidthCache.put(topic.title, measuredWidth)
                measuredWidth
            }
            if (topicWidth > rowWidth) {
                consumedTopics.add(topic)
                continue
            }
            val newWidth = topicWidth + topicRow.usedWidth
            // Stops at the first topic that does not fit, keeping order; later smaller topics wait
            // for the next row.
            if (topicRow.topics.size >= maxTopicsPerRow || newWidth > rowWidth) {
                break
            }
            consumedTopics.add(topic)
            topicRow.topics.add(topic)
            topicRow.usedWidth = newWidth
            addedTopic = true
        }
        // Removal happens after iterating so the iterator is not invalidated.
        candidates.removeAll(consumedTopics)
        return addedTopic
    }

    /**
     * Shows [results] as rows in SEARCH_RESULTS mode. A search's results come in several batches
     * (one per result category): while the picker already shows search results, a batch is added
     * after them, topics already shown for this search skipped; coming from another mode, the
     * earlier search's rows are dropped first. A result starts selected when the topic is selected
     * in the picker already.
     */
    fun showSearchResults(results: List<TopicInfo>) {
        if (displayMode != TopicRowManager.DisplayMode.SEARCH_RESULTS) {
            searchResultRows.clear()
            seenTopicIds.clear()
        }
        val topicsToShow = results.filter { seenTopicIds.add(it.remoteid) }.toMutableList()
        topicsToShow.forEach { it.isSelected = topicsByRemoteId.containsKey(it.remoteid) }
        while (topicsToShow.isNotEmpty()) {
            val topicRow = TopicRow()
            fillRow(topicRow, topicsToShow, 4)
            // A batch of topics that are all wider than a row leaves an empty row; it is not shown.
            if (topicRow.topics.isNotEmpty()) {
                searchResultRows.add(topicRow)
            }
        }
        // Setting the mode rebinds the whole list.
        displayMode = TopicRowManager.DisplayMode.SEARCH_RESULTS
    }

    /**
     * Leaves search: the search rows are dropped, the topics selected while searching
     * ([pendingTopics]) join the original list (selected), and the original list is shown again.
     */
    fun clearSearchResultsAndStartShowingInterestPickerTopics() {
        searchResultRows.clear()
        seenTopicIds.clear()
        val pickedInSearch = ArrayList(pendingTopics)
        pendingTopics.clear()
        displayMode = TopicRowManager.DisplayMode.ORIGINAL_LIST
        addTopics(pickedInSearch)
    }

    private fun indexOfRow(row: Row): Int {
        // Searches from the end because the row looked up is usually the last one.
        for (index in rows.indices.reversed()) {
            if (rows[index] === row) {
                return index
            }
        }
        return -1
    }
}
