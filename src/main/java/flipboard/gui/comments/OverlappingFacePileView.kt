/*
 * Draws a left-to-right row of overlapping avatar images, one per Face passed to setFacePileList.
 * setFacePileList reuses or creates FLMediaView children, shows the first shownFaceCount of them,
 * starts their avatar loads and requests layout. onMeasure then hides children that do not fit the
 * width and sizes the view to the visible row. onLayout places the visible children avatarSpacing
 * apart, starting at the left padding.
 */
package flipboard.gui.comments

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.MarginViewGroup
import flipboard.gui.ViewBinder
import flipboard.gui.section.SectionCoverHelper
import flipboard.toolbox.LazyProperty

class OverlappingFacePileView : MarginViewGroup {
    class Face(internal val displayName: String, internal val imageUrl: String?)

    /**
     * Size and overlap are read lazily from dimension resources, but callers can override them
     * through the var setters.
     */
    private val avatarSizeLazy = LazyProperty<Int> { resources.getDimensionPixelSize(R.dimen.facepile_avatar_size) }
    var avatarSize by avatarSizeLazy

    private val avatarOverlapLazy = LazyProperty<Int> { resources.getDimensionPixelSize(R.dimen.facepile_overlap) }
    var avatarOverlap by avatarOverlapLazy

    /**
     * This is the distance between the left edges of neighbouring avatars, so a size of 40 and an
     * overlap of 10 give 30; onMeasure divides by it, so the size must exceed the overlap.
     */
    private val avatarSpacing: Int
        get() = avatarSize - avatarOverlap

    private val borderThicknessLazy = ViewBinder.bindDimen(this, R.dimen.facepile_border_thickness)
    private val borderThicknessPx: Int
        get() = borderThicknessLazy.value.toInt()

    private var facePiles: List<Face> = emptyList()
    private val facePileViews = mutableListOf<FLMediaView>()
    private var shownFaceCount = 0

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Calculate how many images can be shown given the padding and the width of the parent.
        // Don't forget, it's left padding + n * avatarSpacing + avatarOverlap + right padding
        val maxFacePiles = ((View.MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0) - avatarOverlap) / avatarSpacing

        // Children past the fit limit are hidden, and children within both the limit and
        // shownFaceCount are shown again, because an earlier narrower measure may have hidden
        // them.
        for ((i, facePileView) in facePileViews.withIndex()) {
            if (i >= maxFacePiles) {
                facePileView.visibility = View.GONE
            } else if (i < shownFaceCount) {
                facePileView.visibility = View.VISIBLE
            }

            if (facePileView.visibility != View.GONE) {
                measureChildNoPadding(facePileView, widthMeasureSpec, heightMeasureSpec)
            }
        }

        // Calculate the new view dimensions. This is similar to above. Each child takes avatarSpacing, but the first one takes an extra overlap.
        val actualFacePiles = shownFaceCount.coerceAtMost(maxFacePiles)
        // With no faces, the width works out to the padding plus avatarOverlap, because (0 - 1) *
        // avatarSpacing + avatarSize equals the overlap.
        setMeasuredDimension(
                paddingLeft + (actualFacePiles - 1) * avatarSpacing + avatarSize + paddingRight,
                paddingTop + avatarSize + paddingBottom)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val top = paddingTop
        val bottom = b - t - paddingBottom

        var left = paddingLeft
        for (view in facePileViews) {
            if (view.visibility != View.GONE) {
                layoutLeftToRight(view, left, top, bottom, Gravity.CENTER)
                // Only visible children move the position on, so hidden ones leave no gap.
                left += avatarSpacing
            }
        }
    }

    fun setFacePileList(list: List<Face>) {
        facePiles = list

        // Caps the count at maxFaces, so 25 faces with the default of 20 show 20.
        val maxAvatars = facePiles.size.coerceAtMost(maxFaces)
        shownFaceCount = maxAvatars

        // Make sure we have enough views; surplus ones are hidden below.
        val needMoreViews = maxAvatars - facePileViews.size
        // Children are only ever added here, never removed, so the pool grows to the largest list
        // seen and the extras are hidden.
        for (i in 0 until needMoreViews) {
            val facePileView = FLMediaView(context)
            facePileView.layoutParams = ViewGroup.MarginLayoutParams(avatarSize, avatarSize)
            facePileViews.add(facePileView)
            addView(facePileView)
        }
        for ((i, facePileView) in facePileViews.withIndex()) {
            if (i < maxAvatars) {
                facePileView.visibility = View.VISIBLE
                val facePile = facePiles[i]
                SectionCoverHelper.loadAvatar(context, facePile.displayName, facePile.imageUrl, facePileView, avatarSize, borderThicknessPx)
            } else {
                facePileView.visibility = View.GONE
            }
        }
        requestLayout()
    }

    companion object {
        /**
         * This is shared by every instance and only takes effect on later setFacePileList calls.
         */
        var maxFaces = 20
    }
}
