/*
 * create takes the first character of the trimmed name, upper-cased, and wraps a mutated copy of
 * the default avatar drawable in InitialAvatarDrawable. That drawable stretches the circle to its
 * bounds and draws the letter on top. Alpha and colour filter go to both the circle and the text
 * paint, so the two always change together.
 */
package flipboard.gui.section

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.support.v4.content.res.ResourcesCompat
import flipboard.app.R

/**
 * Avatars for people without an image (or while theirs loads): the default avatar circle with the
 * first letter of the name on it.
 */
object DefaultAvatars {

    /**
     * A drawable of size by size pixels. A null or blank name gives the plain circle.
     */
    @JvmStatic
    fun create(context: Context, name: String?, size: Int): Drawable {
        // mutate() gives this drawable its own state, so the alpha and filter set later do not
        // affect other users of the same resource; the !! throws if the resource cannot be loaded.
        val circle = ResourcesCompat.getDrawable(context.resources, R.drawable.avatar_default, null)!!.mutate()
        // Example: "  anna" gives "A", while "" or "   " gives null, which leaves the circle
        // without a letter.
        val initial = name?.trim()?.firstOrNull()?.toUpperCase()?.toString()
        return InitialAvatarDrawable(circle, initial, size)
    }

    private class InitialAvatarDrawable(private val circle: Drawable, private val initial: String?, private val size: Int) : Drawable() {
        private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            typeface = Typeface.DEFAULT_BOLD
        }

        override fun draw(canvas: Canvas) {
            val bounds = bounds
            circle.bounds = bounds
            circle.draw(canvas)
            if (initial != null) {
                // The letter is half the smaller side of the bounds; for example, 96×96 bounds
                // give 48 px text.
                textPaint.textSize = Math.min(bounds.width(), bounds.height()) * 0.5f
                // Centres the letter's body (ascent to descent) on the circle's centre.
                val baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2
                canvas.drawText(initial, bounds.exactCenterX(), baseline, textPaint)
            }
        }

        /**
         * Only the intrinsic size comes from size; what is drawn always follows the bounds.
         */
        override fun getIntrinsicWidth(): Int = size

        override fun getIntrinsicHeight(): Int = size

        override fun setAlpha(alpha: Int) {
            circle.alpha = alpha
            textPaint.alpha = alpha
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            circle.colorFilter = colorFilter
            textPaint.colorFilter = colorFilter
            invalidateSelf()
        }

        /**
         * Translucent because the circle's corners and the anti-aliased edges leave pixels
         * uncovered.
         */
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
