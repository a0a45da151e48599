/*
 * Draws a round coloured badge behind an icon. onDraw paints a filled disc and a white ring, then
 * lets ImageView draw the icon on top. setAttribution sets both the icon and the disc colour from
 * one AttributionType, so the two always match the chosen type. Until setAttribution is called,
 * fillPaint keeps Paint's default colour. The three constructors set up identical paints.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.widget.ImageView
import flipboard.app.R

class AttributionBadgeView : ImageView {
    private val fillPaint: Paint
    private val strokePaint: Paint

    /**
     * Each entry pairs a badge drawable with a fill colour resource; only TWEET uses a different
     * colour from the rest.
     */
    enum class AttributionType private constructor(val iconResId: Int, val colorResId: Int) {
        ADD(R.drawable.ic_badge_add, R.color.brand_red),
        COMMENT(R.drawable.ic_comment_badge, R.color.brand_red),
        LIKE(R.drawable.ic_badge_like, R.color.brand_red),
        TWEET(R.drawable.ic_badge_twitter, R.color.twitter_blue)
    }

    constructor(context: Context) : super(context) {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        // The ring width comes from the facepile border dimension, converted to whole pixels by
        // getDimensionPixelSize.
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        strokePaint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        strokePaint.isAntiAlias = true
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        fillPaint = Paint()
        fillPaint.style = Paint.Style.FILL
        fillPaint.isAntiAlias = true

        strokePaint = Paint()
        strokePaint.color = Color.WHITE
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        strokePaint.isAntiAlias = true
    }

    /**
     * Icon and fill colour are set together, so one call switches the badge fully to the given
     * type.
     */
    fun setAttribution(type: AttributionType) {
        setImageResource(type.iconResId)
        fillPaint.color = ContextCompat.getColor(context, type.colorResId)
    }

    override fun onDraw(canvas: Canvas) {
        val cx = width.toFloat() / 2f
        val cy = height.toFloat() / 2f
        // Inset the radius so the stroke stays inside the view bounds
        val r = (Math.min(width, height) - strokePaint.strokeWidth) / 2f
        // For a 40×30 view with a 2 px stroke, r = (30 − 2) / 2 = 14; the stroke straddles the
        // circle by 1 px, so its outer edge reaches 15, exactly half the shorter side.
        canvas.drawCircle(cx, cy, r, fillPaint)
        canvas.drawCircle(cx, cy, r, strokePaint)
        // Calling super last draws the icon above the disc and ring.
        super.onDraw(canvas)
    }
}
