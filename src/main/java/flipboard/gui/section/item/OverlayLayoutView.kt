/*
 * Lays out one page of overlay texts and images over an optional background image. bind rebuilds
 * the children from the item: first the background for a single-page item, then one view for each
 * overlay whose targetMultipageIndex equals index. These views are kept in overlayViews and
 * overlays at matching positions. onMeasure and onLayout read the two lists side by side, turning
 * each overlay's insets into a box inside the content band and its alignments into a spot in that
 * box. setIndex must come before bind, because bind filters by index.
 */
package flipboard.gui.section.item

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.gui.FLMediaView
import flipboard.gui.section.CarouselActivatable
import flipboard.model.FeedItem
import flipboard.model.OverlayCustomizations
import flipboard.service.Section
import flipboard.util.ImageManager

/**
 * A storyboard page drawn from the item's overlay customizations: the texts and images whose
 * target page is this page's index, placed inside the content bounds by their insets (fractions
 * of the content area) and alignments. A single-page item shows its own image behind the
 * overlays; the pages of a multi-page item are transparent, over the storyboard's panning image.
 */
class OverlayLayoutView(context: Context) : ViewGroup(context), CarouselActivatable {

    /**
     * contentTop and contentHeight define the band; a contentHeight of 0 means everything below
     * contentTop.
     */
    private var contentTop = 0
    private var contentHeight = 0
    private var index = 0
    private var backgroundImageView: FLMediaView? = null
    private val overlayViews = mutableListOf<View>()
    private val overlays = mutableListOf<OverlayCustomizations>()

    /** The band of this view, below the storyboard header, that the overlays are placed in. */
    fun setContentBounds(top: Int, height: Int) {
        contentTop = top
        contentHeight = height
        requestLayout()
    }

    /** The page of a multi-page item this view shows; 0 for a single-page item. */
    fun setIndex(index: Int) {
        this.index = index
    }

    fun bind(section: Section, item: FeedItem) {
        // Everything is cleared so a reused view keeps no children or overlays from its previous
        // item.
        removeAllViews()
        overlayViews.clear()
        overlays.clear()
        backgroundImageView = null

        // Pages of a multi-page item get no background, so whatever lies behind them shows
        // through.
        if (!item.isMultiPage) {
            val image = item.getAvailableImage()
            if (image != null && image.hasValidUrl()) {
                val imageView = FLMediaView(context)
                addView(imageView)
                ImageManager.createBuilder(context).load(image).loadIntoMediaView(imageView)
                backgroundImageView = imageView
            }
        }

        // A null overlay list adds nothing. Overlays aimed at other pages are skipped.
        item.getOverlayCustomizations()?.filter { it.targetMultipageIndex == index }?.forEach { overlay ->
            val overlayView: View? = when {
                // An image with a valid URL wins over text when both are set. An overlay with
                // neither is dropped entirely, so the two lists stay in step.
                overlay.image != null && overlay.image.hasValidUrl() -> {
                    val imageView = FLMediaView(context)
                    ImageManager.createBuilder(context).load(overlay.image).loadIntoMediaView(imageView)
                    imageView
                }
                overlay.text != null -> createTextView(overlay)
                else -> null
            }
            if (overlayView != null) {
                val clickOutURL = overlay.clickOutURL
                if (clickOutURL != null) {
                    overlayView.setOnClickListener { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickOutURL))) }
                }
                addView(overlayView)
                overlayViews.add(overlayView)
                // Both lists grow together, so index i means the same overlay in each.
                overlays.add(overlay)
            }
        }
        tag = item
    }

    private fun createTextView(overlay: OverlayCustomizations): TextView {
        val textView = TextView(context)
        textView.text = overlay.text
        textView.setTextColor(Color.WHITE)
        textView.setShadowLayer(4f, 0f, 1f, Color.BLACK)
        // A size or line multiple of 0 or less keeps the TextView's default.
        if (overlay.fontSize > 0) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, overlay.fontSize.toFloat())
        }
        if (overlay.lineHeightMultiple > 0) {
            textView.setLineSpacing(0f, overlay.lineHeightMultiple.toFloat())
        }
        // Only "bold", in any letter case, gives a bold face; every other weight is normal.
        val style = if ("bold".equals(overlay.fontWeight, ignoreCase = true)) Typeface.BOLD else Typeface.NORMAL
        textView.typeface = Typeface.create(overlay.fontType, style)
        textView.gravity = horizontalGravity(overlay)
        return textView
    }

    private fun horizontalGravity(overlay: OverlayCustomizations): Int {
        // The match ignores letter case, and null or unknown values center. onLayout uses the same
        // result to place the view.
        return when (overlay.horizontalAlignment?.lowercase()) {
            "left" -> Gravity.LEFT
            "right" -> Gravity.RIGHT
            else -> Gravity.CENTER_HORIZONTAL
        }
    }

    private fun contentHeight(height: Int): Int {
        // For example, a height of 1000 with contentTop 100 and no contentHeight set gives a 900
        // band.
        return if (contentHeight > 0) contentHeight else height - contentTop
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)
        backgroundImageView?.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight(height), MeasureSpec.EXACTLY))
        val areaHeight = contentHeight(height)
        for (i in overlayViews.indices) {
            val overlay = overlays[i]
            // For example, width 1000 with left and right insets of 0.1 and 0.2 gives 700. Insets
            // that add up past 1 give 0, not a negative size.
            val availableWidth = (width * (1f - overlay.leftInset - overlay.rightInset)).toInt().coerceAtLeast(0)
            val availableHeight = (areaHeight * (1f - overlay.topInset - overlay.bottomInset)).toInt().coerceAtLeast(0)
            val view = overlayViews[i]
            if (view is FLMediaView) {
                // The max fractions only shrink the box: imageMaxWidth 0.5 gives min(700, 500) =
                // 500. Images are measured EXACTLY, so they fill it.
                val maxWidth = if (overlay.imageMaxWidth > 0) Math.min(availableWidth, (width * overlay.imageMaxWidth).toInt()) else availableWidth
                val maxHeight = if (overlay.imageMaxHeight > 0) Math.min(availableHeight, (areaHeight * overlay.imageMaxHeight).toInt()) else availableHeight
                view.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY))
            } else {
                // Text gets the exact box width but at most its height, so it can be shorter than
                // the box, which is why vertical alignment matters in onLayout.
                view.measure(MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST))
            }
        }
        // The view takes the full size it is offered, whatever its children need.
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val width = r - l
        val areaHeight = contentHeight(b - t)
        backgroundImageView?.let { it.layout(0, contentTop, width, contentTop + it.measuredHeight) }
        for (i in overlayViews.indices) {
            val overlay = overlays[i]
            val view = overlayViews[i]
            // With width 1000 and insets 0.1 and 0.2, the box runs from 100 to 800. With
            // contentTop 100, a 900 band and top and bottom insets of 0.1, it runs from 190 to
            // 910.
            val left = (width * overlay.leftInset).toInt()
            val right = width - (width * overlay.rightInset).toInt()
            val top = contentTop + (areaHeight * overlay.topInset).toInt()
            val bottom = contentTop + areaHeight - (areaHeight * overlay.bottomInset).toInt()
            val childLeft = when (horizontalGravity(overlay)) {
                Gravity.LEFT -> left
                Gravity.RIGHT -> right - view.measuredWidth
                else -> left + (right - left - view.measuredWidth) / 2
            }
            // "top" and "bottom" (in any letter case) pin to an edge; anything else centers. For
            // example, a 200-tall text in 190..910 gets 190 + (720 - 200) / 2 = 450.
            val childTop = when (overlay.verticalAlignment?.lowercase()) {
                "top" -> top
                "bottom" -> bottom - view.measuredHeight
                else -> top + (bottom - top - view.measuredHeight) / 2
            }
            view.layout(childLeft, childTop, childLeft + view.measuredWidth, childTop + view.measuredHeight)
        }
    }

    /** The overlays fade in each time their page becomes the active one. */
    override fun setCarouselPageActive(active: Boolean) {
        for (view in overlayViews) {
            // A running fade is cancelled first so it cannot override the alpha set next. Each
            // activation restarts the fade from 0, and deactivation shows the view fully.
            view.animate().cancel()
            if (active) {
                view.alpha = 0f
                view.animate().alpha(1f).setDuration(resources.getInteger(android.R.integer.config_mediumAnimTime).toLong()).start()
            } else {
                view.alpha = 1f
            }
        }
    }
}
