/*
 * Wraps another section item view under a caption block made of an avatar, the caption text, the
 * author's name and a triangle rotated half a turn. setChildView swaps the wrapped view in as the
 * first child. onMeasure sizes the avatar, author and caption first, then gives the child the
 * leftover height, or the full height when the child reports that it is not highlighted. onLayout
 * stacks the block over the child, or collapses the block and shows only the child. bind fills the
 * block from the item's caption item, and action lookups and listeners pass through to the wrapped
 * view.
 */
package flipboard.gui.section.item

import android.app.Activity
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.TextView

import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.TriangleView
import flipboard.gui.bind
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.FeedTextUtil
import flipboard.util.Navigator
import flipboard.util.SocialActions

class BigCaptionItemView : MarginViewGroup, SectionItemView {
    private lateinit var section: Section
    private lateinit var item: FeedItem
    /**
     * Null until setChildView; while it is null, measure, layout and action calls skip the child.
     */
    private var childHolder: SectionItemView? = null
    /**
     * Set on every onMeasure and read by the next onLayout, so a layout relies on the measure
     * before it.
     */
    private var childNeedsFullHeight: Boolean = false
    val avatarView: FLMediaView by bind(this, R.id.big_caption_avatar)
    val captionView: TextView by bind(this, R.id.big_caption_caption)
    val authorView: TextView by bind(this, R.id.big_caption_author)
    val triangle: TriangleView by bind(this, R.id.big_caption_triangle)

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec)

        measureChildNoPadding(avatarView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(authorView, widthMeasureSpec, heightMeasureSpec)
        val avatarHeight = MarginViewGroup.getOuterHeight(avatarView)
        val authorHeight = MarginViewGroup.getOuterHeight(authorView)

        // The caption gets at most the height left after the avatar, the author and the spacing
        // converted from dp. Example: height 1920, avatar 120, author 60 and 200dp at density 3
        // (600px) leave 1140.
        val captionAvailableHeight = heightSpecSize - avatarHeight - authorHeight - (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, resources.displayMetrics).toInt())
        measureChildNoPadding(captionView, widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(captionAvailableHeight, View.MeasureSpec.AT_MOST))

        measureChildNoPadding(triangle, widthMeasureSpec, heightMeasureSpec)

        // The child gets the height left after avatar, author and measured caption, e.g. 1920 -
        // 120 - 60 - 400 = 1340, EXACTLY; the triangle and spacing are not subtracted.
        val childAvailableHeightSpec = View.MeasureSpec.makeMeasureSpec(heightSpecSize - avatarHeight - authorHeight - captionView.measuredHeight, View.MeasureSpec.EXACTLY)
        val holder = childHolder
        if (holder != null) {
            holder.getView()?.measure(widthMeasureSpec, childAvailableHeightSpec)
            // A child that is not highlighted takes the whole height and covers the caption.
            childNeedsFullHeight = !holder.isHighlighted()
            if (childNeedsFullHeight) {
                // The child is measured a second time with this view's own height spec, so it can
                // fill the whole view.
                holder.getView()?.measure(widthMeasureSpec, heightMeasureSpec)
            }
        } else {
            childNeedsFullHeight = false
        }

        // Always takes the full size of both specs in either mode, so this view never wraps its
        // content.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), heightSpecSize)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val paddingLeft = paddingLeft
        var childTop = paddingTop
        val right = r - l - paddingRight

        if (!childNeedsFullHeight) {
            childTop += MarginViewGroup.layoutTopToBottom(avatarView, childTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            childTop += MarginViewGroup.layoutTopToBottom(captionView, childTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            childTop += MarginViewGroup.layoutTopToBottom(authorView, childTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)
            MarginViewGroup.layoutTopToBottom(triangle, childTop, paddingLeft, right, Gravity.CENTER_HORIZONTAL)

            // The child starts at the same top as the triangle; it sits at index 0 and so draws
            // first, putting the triangle over its top edge.
            MarginViewGroup.layoutTopToBottom(childHolder?.getView(), childTop, paddingLeft, right, Gravity.NO_GRAVITY)
        } else {
            // In full-height mode only the child is laid out. Avatar, caption, author and triangle
            // are collapsed to empty bounds so they do not draw over the child.
            avatarView.layout(0, 0, 0, 0)
            captionView.layout(0, 0, 0, 0)
            authorView.layout(0, 0, 0, 0)
            triangle.layout(0, 0, 0, 0)
            MarginViewGroup.layoutTopToBottom(childHolder?.getView(), childTop, paddingLeft, right, Gravity.NO_GRAVITY)
        }
    }

    override fun bind(section: Section, item: FeedItem) {
        this.section = section
        this.item = item

        val caption = item.getCaptionItem()
        // Without a caption item, the avatar, texts and listeners keep whatever an earlier bind
        // set.
        if (caption != null) {
            // The URL is picked for the avatar's current laid-out size, which is 0 before its
            // first layout.
            val avatarUrl = caption.authorImage?.getBestFitUrl(avatarView.width, avatarView.height)
            SectionCoverHelper.loadAvatar(context, caption.authorDisplayName, avatarUrl, avatarView, avatarView.width, 0)
            captionView.text = FeedTextUtil.linkifyText(caption.plainText, caption.sectionLinks, section, null, "big_caption")

            authorView.text = caption.authorDisplayName

            // The view's context must be an Activity for this tap, since the cast fails otherwise.
            captionView.setOnClickListener { v -> SocialActions.openComments(item, section, context as Activity, "big_caption") }
            // The tap does nothing when the caption has no author section link.
            avatarView.setOnClickListener { v ->
                val authorSectionLink = caption.getAuthorSectionLink()
                if (authorSectionLink != null) {
                    Navigator.openSectionLink(context, authorSectionLink, "big_caption")
                }
            }
        }
        // The triangle is styled on every bind, with or without a caption.
        triangle.setArrowColor(ContextCompat.getColor(context, R.color.background_light))
        triangle.setArrowSize(100, 50)
        triangle.rotation = 180f
    }

    /**
     * Removes the previous wrapped view first so only one is attached; index 0 puts the new one
     * behind the caption views in drawing order.
     */
    fun setChildView(childHolder: SectionItemView) {
        removeView(this.childHolder?.getView())
        this.childHolder = childHolder
        addView(this.childHolder?.getView(), 0)
    }

    override fun getItem(): FeedItem {
        return item
    }

    override fun getView(): BigCaptionItemView {
        return this
    }

    /**
     * Actions belong to the wrapped view; with no child, lookups return null and listeners are
     * dropped.
     */
    override fun getActionView(actionType: Int): View? {
        return childHolder?.getActionView(actionType)
    }

    override fun setActionClickListener(actionType: Int, onClickListener: View.OnClickListener) {
        childHolder?.setActionClickListener(actionType, onClickListener)
    }

    override fun isActionActive(actionType: Int): Boolean {
        return false
    }

    /**
     * Returning false means this view gets the full height if another BigCaptionItemView wraps it.
     */
    override fun isHighlighted(): Boolean {
        return false
    }
}
