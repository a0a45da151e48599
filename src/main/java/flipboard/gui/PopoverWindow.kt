/*
 * Shows a content view in a full-screen, dimmed popup with a triangle arrow pointing at an anchor
 * view, placed above, below, left or right of the anchor on whichever side of the anchor's centre
 * has more of the layout. The window holds a PopoverLayout that, on each measure pass, finds the
 * anchor's position relative to itself, picks the side, sizes the content to the room on that side
 * and rotates the arrow. onLayout then places arrow and content from the side and anchor rectangle
 * stored during measure. onTouchEvent routes touches to dismiss the window, and a back press
 * dismisses it while it is showing.
 */
package flipboard.gui

import android.content.Context
import android.graphics.Rect
import android.support.v4.content.res.ResourcesCompat
import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec.AT_MOST
import android.view.View.MeasureSpec.getSize
import android.view.View.MeasureSpec.makeMeasureSpec
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.PopupWindow
import flipboard.activities.FlipboardActivity
import flipboard.activities.FlipboardActivity.OnBackPressedListener
import flipboard.app.R
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.constrainPosition
import flipboard.util.FlipboardUtils

class PopoverWindow(
    context: Context,
    val anchorView: View,
    popoverContentView: View,
    private val orientation: PopoverOrientation,
    arrowColor: Int,
    private val outsideTapHandler: (() -> Unit)?
) : PopupWindow(context), OnBackPressedListener {

    val layout: PopoverLayout

    /**
     * When true, a touch inside the content view is consumed and dismisses the popover on finger
     * up; when false, such touches are not consumed by the layout.
     */
    var contentTouchDismiss = false

    init {
        layout = PopoverLayout(context, popoverContentView, arrowColor)
        setAnimationStyle(R.style.FLPopover)
        setBackgroundDrawable(ResourcesCompat.getDrawable(anchorView.resources, R.drawable.dim_background, null))
        // MATCH_PARENT in both directions makes the PopoverLayout span the whole window, so it
        // sees touches anywhere and onMeasure gets the full area to place the content in.
        width = MATCH_PARENT
        height = MATCH_PARENT
        contentView = layout
        isOutsideTouchable = true
    }

    override fun dismiss() {
        // Must run on the UI thread. After the popup closes, this window is removed from the
        // back-press listeners of the anchor's FlipboardActivity, if the anchor's context resolves
        // to one.
        FlipboardUtils.checkUiThread("PopoverWindow:dismiss")
        isFocusable = false
        super.dismiss()
        val activity = ScreenUtil.getActivityFromContext(anchorView.context)
        if (activity is FlipboardActivity) {
            activity.removeOnBackPressedListener(this)
        }
    }

    override fun handleBackPressed(): Boolean {
        // isShowing is read before dismiss, which changes it, so the return value reports whether
        // this back press was consumed.
        val isShowing = isShowing
        if (isShowing) {
            dismiss()
        }
        return isShowing
    }

    /**
     * Inner class to manage the layout of a triangle arrow and an arbitrary content view in a popover window
     */
    inner class PopoverLayout(
        context: Context,
        private val contentView: View,
        arrowColor: Int
    ) : FrameLayout(context) {

        private val arrow: TriangleView = TriangleView(context)
        /**
         * Side choices and anchor bounds are set in onMeasure and read by onLayout, so layout
         * relies on a measure pass having run first.
         */
        private var anchorAbove: Boolean = false
        private var anchorOnRight: Boolean = false
        private val anchorRect = Rect()
        private val anchorLocation = IntArray(2)

        init {
            addView(contentView, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            arrow.setArrowColor(arrowColor)
            arrow.setArrowSize(
                context.resources.getDimensionPixelSize(R.dimen.popover_arrow_base),
                context.resources.getDimensionPixelSize(R.dimen.popover_arrow_height)
            )
            addView(arrow)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            // With an outsideTapHandler, every touch on the anchor's area is consumed, and on
            // finger up it closes the popover and then calls the handler. Touches on the content
            // dismiss only if contentTouchDismiss is set. Any other touch dismisses at once, on
            // whatever action arrives first, while isOutsideTouchable is true, which init sets.
            if (outsideTapHandler != null && ScreenUtil.isTouchInside(event, anchorRect)) {
                if (event.action == MotionEvent.ACTION_UP) {
                    dismiss()
                    outsideTapHandler.invoke()
                }
                return true
            } else if (ScreenUtil.isTouchInside(event, contentView)) {
                if (contentTouchDismiss) {
                    if (event.action == MotionEvent.ACTION_UP) {
                        dismiss()
                    }
                    return true
                }
            } else if (isOutsideTouchable) {
                dismiss()
                return true
            }
            // Reached for content touches when contentTouchDismiss is false, so the event is not
            // consumed here.
            return false
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            arrow.measure(widthMeasureSpec, heightMeasureSpec)
            // anchorRect holds the anchor's bounds in this layout's coordinates, used for the side
            // choice here and for placement in onLayout.
            ScreenUtil.getLocationRelativeTo(anchorView, this, anchorLocation)
            anchorRect.set(anchorLocation[0], anchorLocation[1], anchorLocation[0] + anchorView.width, anchorLocation[1] + anchorView.height)
            val width = getSize(widthMeasureSpec)
            val height = getSize(heightMeasureSpec)

            var maxWidth: Int
            val maxHeight: Int
            if (orientation == PopoverOrientation.VERTICAL) {
                // Anchor appears above or below the center of the popover
                anchorAbove = anchorRect.top + anchorView.height / 2 >= height / 2
                if (anchorAbove) {
                    maxHeight = anchorRect.top - arrow.measuredHeight - ScreenUtil.getStatusBarHeight(context)
                    arrow.rotation = 180f
                } else {
                    maxHeight = height - anchorRect.bottom - arrow.measuredHeight
                    arrow.rotation = 0f
                }
                // Width is capped by the popover_max_width dimension; in the horizontal branch the
                // same dimension also caps the height.
                maxWidth = width.coerceAtMost(resources.getDimensionPixelSize(R.dimen.popover_max_width))
            } else {
                // Anchor appears to the right or left of the contentView
                anchorOnRight = anchorRect.left + anchorView.width / 2 >= width / 2
                if (anchorOnRight) {
                    maxWidth = anchorRect.left - arrow.measuredWidth
                    arrow.rotation = 90f
                } else {
                    maxWidth = width - anchorRect.right - arrow.measuredWidth
                    arrow.rotation = 270f
                }
                maxHeight = (height - ScreenUtil.getStatusBarHeight(context)).coerceAtMost(resources.getDimensionPixelSize(R.dimen.popover_max_width))
            }

            // AT_MOST lets the content be smaller than the room on its side but never larger,
            // while the layout itself takes the full size it was given.
            val contentWidth = makeMeasureSpec(maxWidth, AT_MOST)
            val contentHeight = makeMeasureSpec(maxHeight, AT_MOST)
            contentView.measure(contentWidth, contentHeight)
            setMeasuredDimension(width, height)
        }

        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val arrowLeft: Int
            val arrowTop: Int
            val contentLeft: Int
            val contentTop: Int

            if (orientation == PopoverOrientation.VERTICAL) {
                // Center over the anchor view
                arrowLeft = anchorRect.left + (anchorView.measuredWidth - arrow.measuredWidth) / 2
                arrowTop = if (anchorAbove) anchorRect.top - arrow.measuredHeight else anchorRect.bottom
                // The content is centred on the anchor too, with right - left - content width, the
                // largest left offset that keeps it inside the layout, passed to constrainPosition
                // as the limit.
                contentLeft = constrainPosition(
                    anchorRect.left + (anchorView.measuredWidth - contentView.measuredWidth) / 2,
                    right - left - contentView.measuredWidth
                )
                contentTop = if (anchorAbove) {
                    anchorRect.top - contentView.measuredHeight - arrow.measuredHeight
                } else {
                    anchorRect.bottom + arrow.measuredHeight
                }

            } else {
                // The arrow sits just outside the anchor's left or right edge and the content lies
                // beyond the arrow, so the arrow width separates content from anchor.
                arrowLeft = if (anchorOnRight) anchorRect.left - arrow.measuredWidth else anchorRect.right
                arrowTop = (anchorView.measuredHeight - arrow.measuredHeight) / 2 + anchorRect.top
                contentLeft = if (anchorOnRight) {
                    anchorRect.left - contentView.measuredWidth - arrow.measuredWidth
                } else {
                    anchorRect.right + arrow.measuredWidth
                }
                // Centres the content vertically on the anchor, passing the largest top offset
                // that keeps it inside the layout as the limit.
                contentTop = constrainPosition(
                    anchorRect.top + (anchorView.measuredHeight - contentView.measuredHeight) / 2,
                    bottom - top - contentView.measuredHeight
                )
            }

            arrow.layout(arrowLeft, arrowTop, arrowLeft + arrow.measuredWidth, arrowTop + arrow.measuredHeight)
            contentView.layout(contentLeft, contentTop, contentLeft + contentView.measuredWidth, contentTop + contentView.measuredHeight)
        }
    }

    enum class PopoverOrientation {
        VERTICAL, // Show popover directly above/below the anchor view
        HORIZONTAL // Show popover directly to the left/right of the anchor view
    }
}
