/*
 * Draws a red filled circle with a white ring, centered and sized to the view's smaller side.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View

import flipboard.app.R

class NotificationBadgeView : View {

    /**
     * Both paints are built once per view after the super constructor runs, so context and
     * resources are already usable here.
     */
    private val fillPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.brand_red)
        style = Paint.Style.FILL
        isAntiAlias = true
    }

    private val strokePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimensionPixelSize(R.dimen.facepile_border_thickness).toFloat()
        isAntiAlias = true
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2.0f
        val centerY = height / 2.0f
        // Half the stroke lies outside the radius, so subtracting its width keeps the ring inside
        // the view: 40x30 with a 4px stroke gives radius 13 and outer edge 15.
        val radius = (Math.min(width, height) - strokePaint.strokeWidth) / 2.0f
        canvas.drawCircle(centerX, centerY, radius, fillPaint)
        canvas.drawCircle(centerX, centerY, radius, strokePaint)
        super.onDraw(canvas)
    }

}
