package flipboard.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PointF
import android.graphics.RectF
import com.squareup.picasso.Transformation

class FocusCropTransformation(private val width: Int, private val height: Int, private val focus: PointF) : Transformation {

    override fun key(): String {
        return "${width}x$height-focus-$focus"
    }

    override fun transform(source: Bitmap): Bitmap {
        // Zero dimensions would divide by zero in the scale math, so they are rejected first.
        if (width == 0 || height == 0) {
            throw IllegalArgumentException("width or height should not be zero!")
        }

        val bitmap: Bitmap
        val targetWidth: Int
        val targetHeight: Int

        // images larger than the target in both directions keep the requested size
        if (source.width > width && source.height > height) {
            targetWidth = width
            targetHeight = height
        } else {
            // Otherwise the target is shrunk to fit the source. Example: target 200x100 with
            // source 100x100 gives scale 2 and target 100x50.
            val scale = Math.max(width / source.width.toFloat(), height / source.height.toFloat())
            targetWidth = (width / scale).toInt()
            targetHeight = (height / scale).toInt()
        }
        val scaleX = targetWidth / source.width.toFloat()
        val scaleY = targetHeight / source.height.toFloat()

        if (targetWidth <= 0 || targetHeight <= 0) {
            CrashReporter.reportNonFatal(IllegalStateException("Bad size in focused cropping"), "Key: ${key()}, scaled size: ${targetWidth}x$targetHeight. Source size: ${source.width}x${source.height}")
        }

        // Equal axis scales mean a plain resize with no crop, and an invalid size also returns the
        // source unchanged.
        if (scaleX == scaleY || targetWidth <= 0 || targetHeight <= 0) { // no cropping needed
            bitmap = source
        } else {
            bitmap = Bitmap.createBitmap(targetWidth, targetHeight, source.config ?: Bitmap.Config.RGB_565)
            val canvas = Canvas(bitmap)

            // apply offset and scale so that the scaled bitmap will cover the full target size
            // but apply those after scaling, where the offset is relative to the _scaled_ image size
            var targetX = targetWidth.toFloat()
            var targetY = targetHeight.toFloat()
            var x = 0F
            var y = 0F
            // scale so that the image covers the target in both directions
            val scale = Math.max(scaleX, scaleY)
            // get the scaled image that would fill the full width, and positon it relative to the focus and target size
            if (scaleX < scaleY) {
                targetX = source.width * scale
                val focusX = focus.x * targetX
                x = when {
                    // A focus within half a target of either edge pins the image to that edge.
                    focusX <= targetWidth / 2 -> 0F
                    targetX - focusX <= targetWidth / 2 -> targetWidth - targetX
                    else -> targetWidth / 2 - focusX
                }
            } else {
                targetY = source.height * scale
                val focusY = focus.y * targetY
                y = when {
                    focusY <= targetHeight / 2 -> 0F
                    targetY - focusY <= targetHeight / 2 -> targetHeight - targetY
                    else -> targetHeight / 2 - focusY
                }
            }

            val destination = RectF(x, y, x + targetX, y + targetY)
            canvas.drawBitmap(source, null, destination, null)
            // The source is recycled only when a new bitmap replaces it.
            source.recycle()
        }
        return bitmap
    }
}
