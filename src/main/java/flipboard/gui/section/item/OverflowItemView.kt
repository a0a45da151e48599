/*
 * Wraps a SectionPostView under an overflow icon and forwards every SectionItemView call to it, so
 * binding, the item and the action views all come from the post. Callers reach the icon through
 * getOverflowIconView to attach their menu.
 */
package flipboard.gui.section.item

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section

/**
 * A post on a paging phone page: the post's preview fills the view and an overflow icon sits over
 * its top right corner; the caller hangs the section's menu on the icon. The item actions are
 * those of the preview.
 */
class OverflowItemView(context: Context) : FrameLayout(context), SectionItemView {

    private val postView = SectionPostView(context)
    private val overflowIconView = ImageView(context)

    init {
        addView(postView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        // The icon is a square three times the item_space_overflow dimension; a 16px dimension
        // gives a 48px square.
        val iconSize = resources.getDimensionPixelSize(R.dimen.item_space_overflow) * 3
        val iconParams = LayoutParams(iconSize, iconSize, Gravity.TOP or Gravity.END)
        overflowIconView.setImageResource(R.drawable.ic_more_vert)
        // CENTER keeps the drawable at its own size in the middle of the larger square, which
        // widens the touch area.
        overflowIconView.scaleType = ImageView.ScaleType.CENTER
        // Added after postView, so it draws on top and takes touches in its corner first.
        addView(overflowIconView, iconParams)
    }

    fun getOverflowIconView(): View {
        return overflowIconView
    }

    override fun bind(section: Section, item: FeedItem) {
        postView.bind(section, item)
    }

    override fun getItem(): FeedItem {
        return postView.getItem()
    }

    override fun getView(): View {
        return this
    }

    override fun getActionView(action: Int): View? {
        return postView.getActionView(action)
    }

    override fun setActionClickListener(action: Int, clickListener: View.OnClickListener) {
        postView.setActionClickListener(action, clickListener)
    }

    override fun isActionActive(action: Int): Boolean {
        return postView.isActionActive(action)
    }

    override fun isHighlighted(): Boolean {
        return postView.isHighlighted()
    }
}
