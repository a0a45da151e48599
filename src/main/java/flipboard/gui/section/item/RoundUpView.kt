/*
 * Shows a child section item above a horizontal strip of similar stories. bind builds the strip's
 * adapter from the item's similar items, and setChildView adds the child card. Measuring gives the
 * strip its natural height and the child the rest. Layout stacks the child, then the strip, and
 * records where the strip starts so that touches there are not intercepted. setActive turns the
 * adapter's tracking on or off and logs which items are shown.
 */
package flipboard.gui.section.item

import android.content.Context
import android.graphics.Rect
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import flipboard.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.SimilarStoriesAdapter
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.activation.Activatable
import flipboard.util.getActivity

class RoundUpView(context: Context) : MarginViewGroup(context), SectionItemView, Activatable {
    val recyclerView: RecyclerView by bindView(R.id.similar_items_recycler_view)
    /**
     * Holds the child card. Action queries are forwarded to it, and measuring and layout place its
     * view above the strip.
     */
    var childViewHolder: SectionItemView? = null
    /**
     * Set in onLayout. Touches at or below recyclerTop, and at or right of recyclerLeft, are left
     * to the strip. Both stay 0 until the first layout.
     */
    var recyclerTop: Int = 0
    var recyclerLeft: Int = 0
    lateinit var feedItem: FeedItem
    lateinit var section: Section
    var adapter: SimilarStoriesAdapter? = null
    /**
     * The adapter receives this tracker at bind time, so it should be set before bind.
     */
    var sectionViewUsageTracker: SectionViewTracker? = null

    init {
        LayoutInflater.from(getContext()).inflate(R.layout.item_round_up, this)
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.feedItem = item
        val context = getContext()
        // An item with no similar items produces an empty strip.
        val items = item.similarItems ?: emptyList()
        adapter = SimilarStoriesAdapter(context, section, items, sectionViewUsageTracker)
        recyclerView.setLayoutManager(LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false))
        val spacing = resources.getDimensionPixelSize(R.dimen.item_space)
        recyclerView.addItemDecoration(SpaceItemDecoration(spacing))
        recyclerView.setAdapter(adapter)
    }

    fun setChildView(childViewHolder: SectionItemView) {
        this.childViewHolder = childViewHolder
        addView(childViewHolder.getView())
    }


    /**
     * Down and move events in the RecyclerView's area are not intercepted,
     * so the RecyclerView handles them.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // Down and move events inside the strip return false so the strip can scroll sideways. For
        // example, with a card 600 px tall and a 200 px strip, recyclerTop is 400, and a touch at
        // y=450 is passed down.
        if (ev.actionMasked == MotionEvent.ACTION_DOWN
                && ev.x >= recyclerLeft
                && ev.y >= recyclerTop) {
            return false
        } else if (ev.actionMasked == MotionEvent.ACTION_MOVE
                && ev.x >= recyclerLeft
                && ev.y >= recyclerTop) {
            return false
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun getItem(): FeedItem {
        return feedItem
    }

    override fun getView(): RoundUpView {
        return this
    }

    override fun getActionView(actionIndex: Int): View? {
        // Without a child, no action view exists, and action listeners are dropped.
        childViewHolder?.let { return it.getActionView(actionIndex) }
        return null
    }

    override fun setActionClickListener(actionIndex: Int, onClickListener: View.OnClickListener) {
        childViewHolder?.setActionClickListener(actionIndex, onClickListener)
    }

    override fun isActionActive(actionIndex: Int): Boolean {
        return false
    }

    override fun isHighlighted(): Boolean {
        return false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(width, height)
        measureChildNoPadding(recyclerView, widthMeasureSpec, heightMeasureSpec)
        val childMeasuredWidth = width
        // The child is measured with exactly the height the strip leaves. For example, 600 px
        // minus a 200 px strip gives 400.
        val childMeasuredHeight = height - getOuterHeight(recyclerView)
        val childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(childMeasuredWidth, MeasureSpec.EXACTLY)
        val childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(childMeasuredHeight, MeasureSpec.EXACTLY)
        measureChildNoPadding(childViewHolder?.getView(), childWidthMeasureSpec, childHeightMeasureSpec)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val left = paddingLeft
        val right = r - l - paddingRight
        val bottom = layoutTopToBottom(childViewHolder?.getView(), paddingTop, left, right, Gravity.CENTER)

        layoutTopToBottom(recyclerView, bottom, left, right, Gravity.CENTER)
        // The strip's top is taken from the card's bottom edge, which matches the strip being
        // placed last in the stack.
        recyclerTop = b - t - recyclerView.measuredHeight
        recyclerLeft = 0
    }

    override fun setActive(isVisibleToUser: Boolean): Boolean {
        // Tracking in the adapter follows visibility. The round-up item itself is logged at
        // position 0 on every call, whether the card is being shown or hidden.
        adapter?.trackingEnabled = isVisibleToUser
        sectionViewUsageTracker?.logItemDisplay(section, feedItem, 0)

        val layoutManager = recyclerView.getLayoutManager() as LinearLayoutManager
        val lastVisiblePosition = layoutManager.findLastVisibleItemPosition()
        var visibleCount = 0
        val items = feedItem.similarItems
        if (items != null) {
            for (similarItem in items) {
                // The count rises before logging. If findLastVisibleItemPosition() returns 3, items are logged at 1, 2 and
                // 3; at 0 or below, none are logged.
                if (visibleCount++ >= lastVisiblePosition) {
                    break
                }
                sectionViewUsageTracker?.logItemDisplay(section, similarItem, visibleCount)
            }
        }
        // The hosting activity is told about the change in visibility in both directions.
        if (isVisibleToUser) {
            getActivity().onVisibleToUser()
        } else {
            getActivity().onHiddenFromUser()
        }

        return isVisibleToUser
    }


    class SpaceItemDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Each item gets the spacing on both sides, so neighbours end up twice the spacing
            // apart. For example, a spacing of 8 px gives 16 px between items and 8 px at the
            // ends.
            outRect.right = spacing
            outRect.left = spacing
        }
    }
}
