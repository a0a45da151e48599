/*
 * Shows a vertical list of TopicInfo entries, drawing HeaderInfo entries as group headers and
 * every other entry as a board row. setBoards swaps in a new list, and the inner BoardAdapter
 * re-reads it by position for view types, binding and item count. Binding greys out related search
 * results and builds each row's subtitle. It also stores the entry in the row's tag, which the
 * row's click listener later passes to onBoardClick.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.ItemSpacingDecoration
import flipboard.gui.ViewBinder
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.TopicInfo
import flipboard.service.FlipboardManager
import flipboard.toolbox.Formatter
import flipboard.toolbox.setTextOrHide

class BoardsRecyclerView : RecyclerView {
    /**
     * Receives the TopicInfo stored in the tapped row's tag; while null, taps do nothing.
     */
    var onBoardClick: ((TopicInfo) -> Unit)? = null

    private val followersFormat: String by ViewBinder.bindString(this, R.string.share_this_passion_format)
    private val withOneAndMoreFormat: String by ViewBinder.bindString(this, R.string.vertical_description_with_1_topic)
    private val withTwoAndMoreFormat: String by ViewBinder.bindString(this, R.string.vertical_description_with_2_topics)
    private val marginBetweenGroups: Int by ViewBinder.bindDimen(this, R.dimen.item_space_overflow)
    private val defaultHeaderColor: Int by ViewBinder.bindColor(this, R.color.brand_red)
    private val defaultItemColor: Int by ViewBinder.bindColor(this, R.color.black)
    private val relatedHeaderColor: Int by ViewBinder.bindColor(this, R.color.gray_medium)
    private val relatedItemColor: Int by ViewBinder.bindColor(this, R.color.gray)

    private val boardAdapter = BoardAdapter()
    /**
     * Shared with the inner adapter; every adapter position indexes straight into this list.
     */
    private var boards = listOf<TopicInfo>()

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(context, attrs, defStyle) {
        setHasFixedSize(true)
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        addItemDecoration(ItemSpacingDecoration(LinearLayoutManager.VERTICAL, resources.getDimensionPixelSize(R.dimen.home_carousel_scrolling_item_border_inside)))
        overScrollMode = View.OVER_SCROLL_NEVER
        adapter = boardAdapter
    }

    fun setBoards(boardsList: List<TopicInfo>) {
        this.boards = boardsList
        // The whole list is replaced with no diffing, so every visible row is rebound.
        boardAdapter.notifyDataSetChanged()
    }

    inner class BoardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val headerViewType = 0
        private val itemViewType = 1

        /**
         * Only HeaderInfo gets the header layout; SearchResultTopicInfo, CustomBoardInfo and plain
         * TopicInfo all use the board row.
         */
        override fun getItemViewType(position: Int) = when (boards[position]) {
            is HeaderInfo -> headerViewType
            else -> itemViewType
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == headerViewType) {
                HeaderViewHolder(parent)
            } else {
                BoardViewHolder(parent)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                val info = boards[position] as HeaderInfo

                val lp = holder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                // Set on every bind because holders are recycled, so a header reused at position 0
                // must drop its old margin. The first header sits flush and later headers are
                // spaced by marginBetweenGroups.
                lp.topMargin = if (position > 0) marginBetweenGroups else 0

                holder.titleTextView.setTextColor(if (info.isRelatedResult) relatedHeaderColor else defaultHeaderColor)
                holder.titleTextView.text = info.title

            } else if (holder is BoardViewHolder) {
                val info = boards[position]

                // Only a SearchResultTopicInfo flagged as related gets the grey color; every other
                // row gets the default color.
                holder.titleTextView.setTextColor(if (info is SearchResultTopicInfo && info.isRelatedResult) relatedItemColor else defaultItemColor)
                holder.titleTextView.text = info.title

                val sections = info.subsections

                // Checked in order: custom board, then subsections, then followers. Example:
                // subsections titled A, B and C give the two-topic format filled with A and B, and
                // C is ignored. With no subsections and zero followers the result is null.
                val description = when {
                    // Yields the empty string when FlipboardManager reports a topic locale, and
                    // the placeholder summary otherwise.
                    info is CustomBoardInfo -> if (FlipboardManager.instance.isTopicLocale) "" else context.getString(R.string.vertical_create_placeholder_summary)

                    sections != null && sections.isNotEmpty() ->
                        if (sections.size > 1) {
                            Formatter.format(withTwoAndMoreFormat, sections[0].title, sections[1].title)
                        } else {
                            Formatter.format(withOneAndMoreFormat, sections[0].title)
                        }

                    info.followers >= 1 -> Formatter.format(followersFormat, SectionCoverHelper.formatCompactCount(info.followers))

                    else -> null
                }

                holder.subtitleTextView.setTextOrHide(description)
                // The click listener reads this tag, so it must be set on every bind for recycled
                // rows to report the right entry.
                holder.itemView.tag = info
            }
        }

        override fun getItemCount() = boards.size
    }

    private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_list_header, parent, false)) {
        val titleTextView: TextView by ViewBinder.bindView(this, R.id.board_list_header_title)
    }

    private inner class BoardViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.board_item, parent, false)) {
        val titleTextView: TextView by ViewBinder.bindView(this, R.id.board_item_title)
        val subtitleTextView: TextView by ViewBinder.bindView(this, R.id.board_item_subtitle)

        init {
            // Installed once per holder, but it reads the tag at click time, so it reports
            // whatever entry was bound last.
            itemView.setOnClickListener { onBoardClick?.invoke(it.tag as TopicInfo) }
        }
    }

    /**
     * Only carries the related flag that the row binding checks to choose colors.
     */
    class SearchResultTopicInfo(val isRelatedResult: Boolean) : TopicInfo()

    /**
     * Its type alone makes getItemViewType choose the header layout; the flag picks the header
     * color.
     */
    class HeaderInfo(title: String, val isRelatedResult: Boolean = false) : TopicInfo() {
        init {
            this.title = title
        }
    }

    /**
     * Its type makes the row show the placeholder summary instead of a subsection or follower
     * description.
     */
    class CustomBoardInfo(title: String) : TopicInfo() {
        init {
            this.title = title
        }
    }
}
