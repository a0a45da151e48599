/*
 * Draws the top edge of a comment box. A thick line runs from the left padding to one eighth of
 * the width, and a second thick line runs from that point plus the view height to the right
 * padding. A thin notch sits in the gap between them: it drops straight down to the bottom padding
 * and then runs diagonally back up. Setting inverted switches the single shared paint between
 * white and black and redraws.
 */
package flipboard.gui.decorations

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.View
import flipboard.app.R

/**
 * Draws two horizontal lines along the top edge, joined by a downward peak.
 */
class CommentBoxDecorationView : View {
    val lineStrokeWidth = 5.0f
    val peakStrokeWidth = 2.0f

    private val paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val path: Path = Path()

    /**
     * The color is stored on the shared paint, and onDraw reads it from there, so invalidate is
     * enough to apply it.
     */
    var inverted: Boolean = false
        set(value) {
            field = value
            paint.color = if (value) ContextCompat.getColor(context, R.color.white)
            else ContextCompat.getColor(context, R.color.text_black)
            invalidate()
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        paint.color = ContextCompat.getColor(context, R.color.text_black)
        paint.strokeJoin = Paint.Join.MITER
        paint.style = Paint.Style.STROKE
    }

    override fun onDraw(canvas: Canvas) {
        val paddingTop = paddingTop.toFloat()
        val bottom = height - paddingBottom.toFloat()
        val paddingLeft = paddingLeft.toFloat()
        val right = width - paddingRight.toFloat()

        // startLeft is taken from the raw width and ignores padding. For a view 400 wide and 20
        // high, startLeft is 50 and startRight is 70, so the gap is as wide as the view is tall.
        val startLeft = (width * .125).toFloat()
        val startRight = startLeft + height

        // The same paint is reused for both stroke widths, so the width must be set again before
        // each part is drawn.
        paint.strokeWidth = lineStrokeWidth
        canvas.drawLine(paddingLeft, paddingTop, startLeft, paddingTop, paint)
        canvas.drawLine(startRight, paddingTop, right, paddingTop, paint)

        paint.strokeWidth = peakStrokeWidth

        // The path is a reused field and must be reset, or every draw would add segments to the
        // ones from earlier frames.
        path.reset()
        path.moveTo(startLeft, paddingTop)
        path.lineTo(startLeft, bottom)
        path.moveTo(startLeft, bottom)
        path.lineTo(startRight, paddingTop)
        canvas.drawPath(path, paint)
    }
}
