/*
 * Inflates the education sheet layout into itself on a brand-red background and positions the
 * title, description and action row by hand. Measuring takes the full width and sums the three
 * children's outer heights. Layout stacks the title and the description from the top and pins the
 * action row to the bottom, aligned to the end.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R

class EducationSheetView(context: Context) : MarginViewGroup(context) {
    val titleTextView : TextView by bindView(R.id.edu_sheet_title)
    val descriptionTextView : TextView by bindView(R.id.edu_sheet_description)
    val actionWrapper : LinearLayout by bindView(R.id.edu_sheet_action_wrapper)
    val actionButtonPrimary : TextView by bindView(R.id.edu_sheet_action_primary)
    val actionButtonSecondary : TextView by bindView(R.id.edu_sheet_action_secondary)

    init {
        LayoutInflater.from(context).inflate(R.layout.edu_sheet, this)
        setBackgroundColor(ContextCompat.getColor(context, R.color.brand_red))
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildNoPadding(titleTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(descriptionTextView, widthMeasureSpec, heightMeasureSpec)
        measureChildNoPadding(actionWrapper, widthMeasureSpec, heightMeasureSpec)
        // Width is the spec size whatever its mode, and padding is not added to the height. For
        // example, outer heights of 40, 60 and 48 give a measured height of 148.
        setMeasuredDimension(
                MeasureSpec.getSize(widthMeasureSpec),
                getOuterHeight(titleTextView) + getOuterHeight(descriptionTextView) + getOuterHeight(actionWrapper)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val pl = paddingLeft
        val pt = paddingTop
        // pr and pb are the inner right and bottom edges in local coordinates; a width of 300 with
        // right padding 16 gives pr = 284.
        val pr = right - left - paddingRight
        val pb = bottom - top - paddingBottom

        var cursorTop = pt
        cursorTop += layoutTopToBottom(titleTextView, cursorTop, pl, pr, Gravity.START)
        // Only the title's returned value moves the cursor, so the description starts directly
        // below the title.
        layoutTopToBottom(descriptionTextView, cursorTop, pl, pr, Gravity.START)
        // The action row is placed from the inner bottom edge, independent of the cursor.
        layoutBottomToTop(actionWrapper, pb, pl, pr, Gravity.END)
    }
}
