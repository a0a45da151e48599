/*
 * Shows a vertical list of rows taken from a TopicRowManager, where each row is either a header
 * text or up to four topic tags. The adapter reads the manager's visibleRows for item count, view
 * type and binding, so nothing shows until topicPickerList is assigned, and topicRowLayoutResId
 * must be set before topic rows are created. Tapping a tag toggles its selection in the manager's
 * topicsByRemoteId map, also in pendingTopics while search results are shown, and reports the
 * change to onSelectedTopicsChangedListener. Every topic bound to a row has its remote id recorded
 * in shownTopicsSet.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.gui.bindViews
import flipboard.model.TopicInfo

/**
 * A view that arranges several topics in pseudo-rows.  Each row has up
 * to four topics, hardcoded in this class.
 */
class TopicPickerCloud : RecyclerView {
    /**
     * While null the adapter reports no rows and tag clicks are ignored.
     */
    var topicPickerList: TopicRowManager? = null

    /**
     * Layout inflated for topic rows; it must hold views with ids topic_1 to topic_4 for
     * TopicRowHolder.
     */
    var topicRowLayoutResId: Int = 0

    private var touchListener: View.OnTouchListener? = null
    /**
     * Grows each time a topic is bound and is never cleared here; as a set, rebinding the same
     * topic adds nothing.
     */
    val shownTopicsSet: MutableSet<String> = HashSet()
    var onSelectedTopicsChangedListener: TopicsChangedListener? = null
    val topicAdapter: TopicAdapter

    /**
     * All three constructors repeat the same setup, so the view behaves the same however it is
     * inflated or built.
     */
    constructor(context: Context) : super(context) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
        topicAdapter = TopicAdapter()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
        topicAdapter = TopicAdapter()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        overScrollMode = View.OVER_SCROLL_NEVER
        topicAdapter = TopicAdapter()
    }

    /**
     * Topics with null or blank titles are dropped; returns null when no manager is set.
     */
    fun addTopics(topics: List<TopicInfo>) =
            topicPickerList?.addTopics(topics.filter { !it.title.isNullOrBlank() })

    fun hideAllTopics() {
        topicPickerList?.displayMode = TopicRowManager.DisplayMode.HIDE_ALL
    }

    /**
     * Shows a batch of search results in place of the topic list (see
     * [TopicRowManager.showSearchResults]); like [addTopics], untitled topics are dropped.
     */
    fun showSearchResults(topics: List<TopicInfo>) =
            topicPickerList?.showSearchResults(topics.filter { !it.title.isNullOrBlank() })

    /**
     * The listener is kept here instead of being handed to View, so it sees touches without being
     * able to consume them.
     */
    override fun setOnTouchListener(onTouchListener: View.OnTouchListener) {
        touchListener = onTouchListener
    }

    /**
     * The listener's return value is ignored; the event always goes on to normal dispatch and
     * scrolling.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        touchListener?.onTouch(this, ev)
        return super.dispatchTouchEvent(ev)
    }

    inner class TopicAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * Relies on the clicked view's tag holding the TopicInfo set in onBindViewHolder.
         */
        private val topicClickListener = View.OnClickListener {
            val rowManager = topicPickerList ?: return@OnClickListener

            val topicInfo = it.tag as TopicInfo
            val isSelected: Boolean

            // Quasi topics are never selected or stored, but the listener is still told about the
            // click.
            if (!topicInfo.isQuasiTopic) {
                // Toggle keyed by remoteid: a topic already in the map is removed and deselected,
                // otherwise it is added and selected.
                if (rowManager.topicsByRemoteId.containsKey(topicInfo.remoteid)) {
                    isSelected = false
                    rowManager.topicsByRemoteId.remove(topicInfo.remoteid)
                    if (rowManager.displayMode == TopicRowManager.DisplayMode.SEARCH_RESULTS) {
                        rowManager.pendingTopics.remove(topicInfo)
                    }
                } else {
                    isSelected = true
                    rowManager.topicsByRemoteId[topicInfo.remoteid] = topicInfo
                    if (rowManager.displayMode == TopicRowManager.DisplayMode.SEARCH_RESULTS) {
                        rowManager.pendingTopics.add(topicInfo)
                    }
                }
            } else {
                isSelected = false
            }

            topicInfo.isSelected = isSelected

            // The listener receives the manager's live map, not a copy.
            onSelectedTopicsChangedListener?.onSelectedTopicsChanged(rowManager.topicsByRemoteId, topicInfo)
            it.isSelected = topicInfo.isSelected
        }

        /**
         * With no manager or no rows every position reports type 0.
         */
        override fun getItemViewType(position: Int): Int {
            val rowManager = topicPickerList ?: return 0
            val rowList = rowManager.visibleRows ?: return 0
            return rowList[position]?.viewType ?: 0
        }

        /**
         * TEXT_TYPE gets a header row; any other type gets a topic row from topicRowLayoutResId.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
                if (viewType == TopicRowManager.Row.TEXT_TYPE) {
                    val view = LayoutInflater
                            .from(parent.context)
                            .inflate(R.layout.board_related_topic_row_header, parent, false)
                    HeaderRowHolder(view)
                } else {
                    val view = LayoutInflater.from(parent.context).inflate(topicRowLayoutResId, parent, false)
                    TopicRowHolder(view, topicClickListener)
                }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val rowManager = topicPickerList ?: return
            val viewType = getItemViewType(position)
            if (viewType == TopicRowManager.Row.TEXT_TYPE) {
                val topicHeaderRowHolder = holder as HeaderRowHolder
                val headerRowTextView = topicHeaderRowHolder.headerRowTextView
                // The cast assumes a TEXT_TYPE row is a TextRow; another row class at this
                // position would throw ClassCastException.
                val textRow = rowManager.visibleRows!![position] as TopicRowManager.TextRow
                headerRowTextView.text = textRow.title
            } else {
                val topicRowHolder = holder as TopicRowHolder
                val rowTopics = (rowManager.visibleRows!![position] as TopicRowManager.TopicRow).topics
                // Holders are recycled, so unused tag views must be hidden again, e.g. a row of
                // two topics shows views 0 and 1 and sets 2 and 3 to GONE.
                for ((rowIndex, textView) in topicRowHolder.topicTagViews.withIndex()) {
                    if (rowIndex < rowTopics.size) {
                        val topic = rowTopics[rowIndex]
                        shownTopicsSet.add(topic.remoteid)
                        textView.tag = topic
                        textView.setTopicText(topic.title)
                        textView.isSelected = topic.isSelected
                        textView.visibility = View.VISIBLE
                    } else {
                        textView.visibility = View.GONE
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            val rowManager = topicPickerList ?: return 0
            val rowList = rowManager.visibleRows ?: return 0
            return rowList.size
        }

    }

    inner class TopicRowHolder(itemView: View, onClickListener: View.OnClickListener) : RecyclerView.ViewHolder(itemView) {
        /**
         * The id order fixes which tag shows which topic, the first topic going to topic_1.
         */
        val topicTagViews: List<TopicTagView> by bindViews(
                R.id.topic_1,
                R.id.topic_2,
                R.id.topic_3,
                R.id.topic_4
        )

        /**
         * The shared click listener is attached once when the holder is created, not on every
         * bind.
         */
        init {
            topicTagViews.forEach {
                it.setOnClickListener(onClickListener)
                it.touchScalingEnabled = true
            }
        }
    }


    inner class HeaderRowHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val headerRowTextView: FLTextView by bindView(R.id.board_related_topic_row_header)
    }

    /**
     * Called after each tag click with the current selection map and the topic that was tapped.
     */
    interface TopicsChangedListener {
        fun onSelectedTopicsChanged(selectedTopics: Map<String, TopicInfo>, changedTopic: TopicInfo)
    }
}
