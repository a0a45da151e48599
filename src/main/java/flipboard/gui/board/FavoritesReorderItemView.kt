/*
 * Builds one row of the reorder list, inflating its children and placing them in a single
 * horizontal row. onMeasure first sizes the image, title icon, remove button and drag handle, then
 * gives the title the remaining width. onLayout places the image, title and icon from the start
 * edge, and the drag handle and then the remove button from the end edge. Both chains are mirrored
 * in right-to-left layouts.
 */
package flipboard.gui.board

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MarginViewGroup
import flipboard.gui.bindView

class FavoritesReorderItemView(context: Context) : MarginViewGroup(context) {
    val itemImageView: ImageView by bindView(R.id.favorites_reorder_item_image)
    val titleTextView: TextView by bindView(R.id.favorites_reorder_item_title_text)
    val titleIconView: View by bindView(R.id.favorites_reorder_item_title_icon)
    val removeButton: View by bindView(R.id.favorites_remove_icon)
    val reorderHandleView: View by bindView(R.id.favorites_reorder_icon)

    init {
        inflate(context, R.layout.favorites_reorder_item_view, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
    }

    /**
     * super.onMeasure sets this view's own size first. usedWidth sums the outer widths from
     * getOuterWidth; for example, 48+16+40+40 gives 144, which is passed as used width so the
     * title is measured against the parent width minus 144.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        var heightSpec = heightMeasureSpec
        var usedWidth = 0

        measureChildNoPadding(itemImageView, widthMeasureSpec, heightSpec)
        usedWidth += getOuterWidth(itemImageView)
        measureChildNoPadding(titleIconView, widthMeasureSpec, heightSpec)
        usedWidth += getOuterWidth(titleIconView)

        measureChildNoPadding(removeButton, widthMeasureSpec, heightSpec)
        usedWidth += getOuterWidth(removeButton)

        measureChildNoPadding(reorderHandleView, widthMeasureSpec, heightSpec)
        usedWidth += getOuterWidth(reorderHandleView)

        measureChildWithMargins(titleTextView, widthMeasureSpec, usedWidth, heightMeasureSpec,
                0)
    }

    /**
     * In right-to-left layouts, the start chain begins at myWidth and the end chain at 0;
     * left-to-right is the reverse. Each helper's return value is added to its cursor, so the next
     * view sits beside the previous one, and the title icon follows the title text.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var nextLeft = 0
        var nextRight = 0
        val myWidth = right - left
        val myHeight = bottom - top
        val isRtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        nextLeft += if (isRtl) myWidth else 0
        nextLeft += layoutCenteredInRow(itemImageView, nextLeft, myHeight, isRtl)
        nextRight += nextLeft
        nextRight += layoutCenteredInRow(titleTextView, nextRight, myHeight, isRtl)
        layoutCenteredInRow(titleIconView, nextRight, myHeight, isRtl)

        nextRight = 0
        nextRight += if (isRtl) 0 else myWidth
        nextRight += layoutInRowDirectional(reorderHandleView, nextRight, myHeight, isRtl)
        layoutInRowDirectional(removeButton, nextRight, myHeight, isRtl)
    }
}
