/*
 * Builds a bottom sheet dialog whose rows are appended, in call order, to one container inside an
 * inflated content view. Each add method returns the sheet, so calls can be chained before show.
 * Action rows and addView raise a counter, while dividers and info headers do not, and show
 * refuses to open while that counter is zero. Each action row gets a click listener that runs the
 * caller's callback with the row's holder and may then dismiss the dialog.
 */
package flipboard.util

import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.support.annotation.LayoutRes
import android.support.annotation.StringRes
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.IconButton
import flipboard.gui.ViewBinder
import flipboard.toolbox.setTextOrHide

class BottomActionSheet(private val context: Context) {

    /**
     * Divider thickness, the inset on each side, and the default divider, text and icon tint
     * colours all come from resources through ViewBinder delegates.
     */
    private val dividerHeight: Int by ViewBinder.bindDimension(context, R.dimen.item_divider_thickness)
    private val dividerSideMargin: Int by ViewBinder.bindDimension(context, R.dimen.item_space_overflow)
    private val dividerDefaultColor: Int by ViewBinder.bindColor(context, R.color.lightgray_background)
    private val textDefaultColor: Int by ViewBinder.bindColor(context, R.color.black)

    private val iconDefaultColor: Int by ViewBinder.bindColor(context, R.color.black)

    /**
     * Public so the row click listener and callers can dismiss the dialog or attach listeners to
     * it.
     */
    val dialog = BottomSheetDialog(context)
    /**
     * Inflated without a parent and handed to the dialog only in show, so rows added before show
     * are already in place when the sheet opens.
     */
    private val contentView = LayoutInflater.from(context).inflate(R.layout.bottom_sheet_content_view, null) as ViewGroup
    private val actionView = contentView.findViewById<View>(R.id.bottom_sheet_content_view) as ViewGroup
    private val doneButton = contentView.findViewById<View>(R.id.bottom_sheet_done_button) as IconButton

    /**
     * Counts only action rows and views added with addView; show requires it to be above zero.
     */
    private var actionCount = 0

    /**
     * A titleId of 0 adds nothing but still returns the sheet, and a subTitleId of 0 means no
     * subtitle; colours always use the defaults.
     */
    fun addActionFromResources(@StringRes titleId: Int,
                               @StringRes subTitleId: Int = 0,
                               checkedState: Boolean = false,
                               showCheckColor: Boolean = true,
                               onActionClickListener: (holder: ActionItemViewHolder) -> Unit): BottomActionSheet {
        if (titleId != 0) {
            val title = context.resources.getString(titleId)
            val subTitle = if (subTitleId != 0) context.resources.getString(subTitleId) else null
            val textColor = ActionItemTextDefaultColor()
            val subTextColor = ActionItemTextDefaultColor()
            val iconColor = ActionItemIconDefaultColor()
            this.addAction(title, subTitle, textColor, subTextColor, iconColor, checkedState, showCheckColor, onActionClickListener)
        }
        return this
    }

    /**
     * Takes ready text and colours; the row always starts unchecked.
     */
    fun addActionWithDefaults(title: CharSequence,
                              subTitle: CharSequence? = null,
                              textColor: Int = ActionItemTextDefaultColor(),
                              subTextColor: Int = ActionItemTextDefaultColor(),
                              iconColor: Int = ActionItemIconDefaultColor(),
                              showCheckColor: Boolean = true,
                              onActionClickListener: (holder: ActionItemViewHolder) -> Unit): BottomActionSheet {
        return addAction(title, subTitle, textColor, subTextColor, iconColor, false, showCheckColor, onActionClickListener)
    }

    private fun addAction(title: CharSequence,
                          subTitle: CharSequence?,
                          textColor: Int,
                          subTextColor: Int,
                          iconColor: Int,
                          checkedState: Boolean,
                          showCheckColor: Boolean,
                          onActionClickListener: (holder: ActionItemViewHolder) -> Unit): BottomActionSheet {
        // A blank title, for example "  ", adds no row and leaves actionCount unchanged.
        if (title.isNotBlank()) {
            val holder = ActionItemViewHolder(actionView)
            // showCheckColor becomes the listener's dismissOnClick, so a value of true closes the
            // sheet after the callback runs.
            holder.itemView.setOnClickListener(ActionItemClickListener(holder, this, onActionClickListener, showCheckColor, title, textColor, subTitle, subTextColor, iconColor, checkedState))
            holder.titleView.text = title
            holder.titleView.setTextColor(textColor)
            holder.descriptionView.setTextOrHide(subTitle)
            holder.descriptionView.setTextColor(subTextColor)
            // Rows built here never show an icon; the view is hidden and emptied but keeps the
            // iconColor tint.
            holder.iconView.let {
                it.visibility = View.GONE
                it.setImageDrawable(null)
                it.setColorFilter(iconColor)
            }
            // The check mark is visible only when checkedState is true.
            holder.selectedIconView.visibility = if (checkedState) View.VISIBLE else View.GONE

            actionView.addView(holder.itemView)
            actionCount += 1
        }
        return this
    }

    /**
     * Dividers span the container width minus the side margin on each side, and they are not
     * counted as actions.
     */
    fun addDivider(): BottomActionSheet {
        val divider = View(context)
        divider.setBackgroundColor(dividerDefaultColor)
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
        params.leftMargin = dividerSideMargin
        params.rightMargin = dividerSideMargin
        actionView.addView(divider, params)
        return this
    }

    fun addInfoHeader(@StringRes titleId: Int): BottomActionSheet {
        // Inflated against actionView so its layout params suit the container, but it is attached
        // only by the following addView call; it is not counted.
        val infoHeader = LayoutInflater.from(context).inflate(R.layout.action_list_info_header, actionView, false) as TextView
        infoHeader.setText(titleId)
        actionView.addView(infoHeader)
        return this
    }

    /**
     * Makes the done button visible with the given listener and, each time the dialog shows,
     * forces the sheet fully expanded. This replaces any show listener set earlier, and the !!
     * throws if the design_bottom_sheet container is not found.
     */
    fun setConfirmClickListener(onConfirmClickListener: View.OnClickListener) {
        doneButton.visibility = View.VISIBLE
        doneButton.setOnClickListener(onConfirmClickListener)
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(bottomSheet!!)
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Any custom view counts as an action, so a sheet holding only such views can still be shown.
     */
    fun addView(view: View): BottomActionSheet {
        actionView.addView(view)
        actionCount++
        return this
    }

    /**
     * Inflates with the container's layout params but does not attach the view; pass the result to
     * addView to display it and count it.
     */
    fun inflateActionView(@LayoutRes layoutResId: Int): View = LayoutInflater.from(context).inflate(layoutResId, actionView, false)

    fun setOnCancelListener(onCancelListener: DialogInterface.OnCancelListener) {
        dialog.setOnCancelListener(onCancelListener)
    }

    /**
     * With zero actions, the dialog is not shown and a non-fatal IllegalStateException is reported
     * instead; otherwise the content view is set on each call before showing.
     */
    fun show() {
        if (actionCount <= 0) {
            CrashReporter.reportNonFatal(IllegalStateException("Must add at least one action."), "Displaying action sheet with zero actions")
        } else {
            dialog.setContentView(contentView)
            dialog.show()
        }
    }

    private fun ActionItemTextDefaultColor(): Int {
        return textDefaultColor
    }

    private fun ActionItemIconDefaultColor(): Int {
        return iconDefaultColor
    }

    companion object {

        fun create(context: Context): BottomActionSheet {
            return BottomActionSheet(context)
        }
    }

    /**
     * Keeps the holder, the sheet, the callback and dismissOnClick as properties; the title,
     * colour and check values are constructor parameters only.
     */
    private class ActionItemClickListener constructor(private val holder: ActionItemViewHolder,
                                                      private val sheet: BottomActionSheet,
                                                      private val listener: (holder: ActionItemViewHolder) -> Unit,
                                                      private val dismissOnClick: Boolean,
                                                      title: CharSequence,
                                                      titleColor: Int,
                                                      subtitle: CharSequence?,
                                                      subtitleColor: Int,
                                                      iconColor: Int,
                                                      hasCheck: Boolean) : View.OnClickListener {
        private var iconDrawable: Drawable? = null
        private var checkDrawable: Drawable? = null

        /**
         * The callback runs first, while the sheet is still open, and the dismiss follows only
         * when dismissOnClick is true.
         */
        override fun onClick(view: View) {
            listener(holder)
            if (dismissOnClick) {
                sheet.dialog.dismiss()
            }
        }
    }
}
