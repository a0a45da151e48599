/*
 * Renders a feed card of up to five follow suggestions from the section's content guide, under a
 * header. onFinishInflate must run before bind, because it creates the five
 * FollowDiscoveryItemView rows that bind fills from one shared iterator. Each follow click then
 * pulls the next unused suggestion and fades it into the clicked row. onMeasure hides rows that do
 * not fit the given height, and onLayout centers the rest below the header. setActive reports a
 * display once per item through the shared SectionViewTracker and records when the card was last
 * shown.
 */
package flipboard.gui.community

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindDimen
import flipboard.gui.bindView
import flipboard.gui.section.SectionViewTracker
import flipboard.gui.section.item.SectionItemView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.activation.Activatable
import flipboard.usage.UsageTracker

class FollowDiscoveryListView : MarginViewGroup, SectionItemView, Activatable {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private var item: FeedItem? = null
    private var section: Section? = null
    /**
     * Incremented once per row on every bind, so it reaches 5 after one bind and grows by 5 with
     * each rebind; setActive reports this value.
     */
    private var itemIndex: Int = 0
    var sectionViewUsageTracker: SectionViewTracker? = null

    private val headerContainer: View by bindView(R.id.follow_discovery_list_header)
    private val headerTextView: TextView by bindView(R.id.actionbar_franchise_title)
    private val childViews = ArrayList<FollowDiscoveryItemView>()

    private val childViewMargin: Int by bindDimen(R.dimen.comments_view_margin_half)

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The !! makes a layout without this view throw during inflation.
        findViewById<View>(R.id.actionbar_franchise_more_text)!!.visibility = View.GONE
        headerTextView.text = context.getString(R.string.follow_discovery_title).toUpperCase()
        headerTextView.visibility = View.VISIBLE

        // Exactly five rows are created here, once; bind reuses them and onMeasure decides how
        // many show.
        for (i in 1..5) {
            val childView = FollowDiscoveryItemView(context)
            childViews += childView
            addView(childView)

            // The cast needs the params that addView assigned to be MarginLayoutParams. The top
            // and bottom margins space the rows apart.
            val lp = childView.layoutParams as ViewGroup.MarginLayoutParams
            lp.setMargins(lp.leftMargin, childViewMargin, lp.rightMargin, childViewMargin)
            childView.layoutParams = lp
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.item = item
        this.section = section

        val guide = section.contentGuide
        val guideIterator = guide.iterator()
        // The iterator and this closure outlive bind because every row's onFollow captures them.
        // Suggestions pulled by follow clicks therefore come from the same sequence as the initial
        // fill. The closure returns null once the guide runs out.
        val getNextRecommendation = {
            if (guideIterator.hasNext()) guideIterator.next() else null
        }

        for (childView in childViews) {
            val recommendation = getNextRecommendation()
            // Rows past the end of the guide keep whatever they showed before and get no new
            // onFollow.
            if (recommendation != null) {
                childView.setItem(recommendation)
                // Each follow reports a display with index 1. If a suggestion remains, the row
                // fades out over 300 ms, is rebound while invisible, then fades back in after a
                // 500 ms delay. With none left the row stays as it is.
                childView.onFollow = {
                    UsageTracker.submitPageboxDisplay(section.tocSection.remoteid, "pageboxList", "recommended_profiles", 1)
                    val next = getNextRecommendation()
                    if (next != null) {
                        it.animate().alpha(0f).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).setListener(object : AnimatorListenerAdapter() {
                            override fun onAnimationEnd(animation: Animator) {
                                it.setItem(next)
                                it.animate().alpha(1f).setDuration(300).setInterpolator(AccelerateDecelerateInterpolator()).setListener(null).setStartDelay(500).start()
                            }
                        }).start()
                    }
                }
            }
            itemIndex++
        }
    }

    /**
     * A row stays VISIBLE only if its outer height fits in what remains. For example, an inner
     * height of 600, an 80 header and 120-high rows show four rows (520 − 480 leaves 40) and hide
     * the fifth. The view takes the spec sizes as its own size whatever the spec mode.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.MeasureSpec.getSize(widthMeasureSpec)
        val height = View.MeasureSpec.getSize(heightMeasureSpec)
        var remainingHeight = height - paddingTop - paddingBottom

        measureChildNoPadding(headerContainer, widthMeasureSpec, heightMeasureSpec)
        val headerHeight = getOuterHeight(headerContainer)
        remainingHeight -= headerHeight

        for (childView in childViews) {
            measureChildWithMargins(childView, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val childHeight = getOuterHeight(childView)
            if (remainingHeight >= childHeight) {
                childView.visibility = View.VISIBLE
                remainingHeight -= childHeight
            } else {
                childView.visibility = View.GONE
            }
        }

        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val r = right - left - paddingRight

        var y = paddingTop
        y += layoutTopToBottom(headerContainer, y, paddingLeft, r, Gravity.CENTER)

        // Calculate how tall the follow views are
        var usedHeight = 0
        for (childView in childViews) {
            usedHeight += getOuterHeight(childView)
        }

        // Vertically center the follow views in the space left below the header
        val freeVertical = bottom - top - (usedHeight + y + paddingBottom)
        // For example, height 600, y of 80 after the header, rows of 480 and no padding leave 40
        // free, so the rows start at 100.
        y += freeVertical / 2

        // Now layout the follow views
        for (childView in childViews) {
            y += layoutTopToBottom(childView, y, paddingLeft, r, Gravity.CENTER)
        }
    }

    override fun getItem(): FeedItem? = item

    override fun getView(): View = this

    /**
     * The card has no actions and is never highlighted, so these SectionItemView members return
     * fixed values.
     */
    override fun getActionView(index: Int): View? = null

    override fun setActionClickListener(index: Int, listener: View.OnClickListener) {
        // no-op
    }

    override fun isActionActive(index: Int): Boolean = false

    override fun isHighlighted(): Boolean = false

    /**
     * Reports only for the current page with a bound item and a tracker. Adding the item to the
     * tracker's visibleItems makes repeated activations report it once. Returns isCurrentPage
     * unchanged.
     */
    override fun setActive(isCurrentPage: Boolean): Boolean {
        val item = item
        if (isCurrentPage && item != null) {
            sectionViewUsageTracker?.let {
                val section = section
                val itemIndex = itemIndex
                if (item !in it.visibleItems) {
                    it.visibleItems += item
                    UsageTracker.submitPageboxDisplay(section?.tocSection?.remoteid, "pageboxList", "recommended_profiles", itemIndex)
                }
            }
        }

        // Update the last shown time only when they've seen it.
        if (isCurrentPage) {
            // A null section or meta skips the timestamp.
            section?.meta?.lastShownFollowDiscoveryTimeMillis = System.currentTimeMillis()
        }
        return isCurrentPage
    }

}
