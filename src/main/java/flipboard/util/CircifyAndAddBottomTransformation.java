/*
 * Implements a Picasso transformation that paints the centred square of the source through a
 * clamped bitmap shader. Only the circle or rounded square is drawn, so the corners outside it
 * stay transparent in the ARGB output. Because the result is always a new bitmap, the source is
 * recycled before it is returned.
 */
package flipboard.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops an image (an avatar) to the centered square and rounds it: with a radius of 0 into a
 * circle, otherwise into a square with corners of that radius (in pixels).
 */
public final class CircifyAndAddBottomTransformation implements Transformation {

    private final int radius;

    public CircifyAndAddBottomTransformation(int radius) {
        this.radius = radius;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader so that the square's origin lands on the source's centred square. For
        // a 300x200 source, size is 200 and the image moves left by 50 and up by 0.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);

        Canvas canvas = new Canvas(output);
        // A negative radius is treated like 0 and also draws the full circle.
        if (radius <= 0) {
            float half = size / 2f;
            canvas.drawCircle(half, half, half, paint);
        } else {
            canvas.drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
        }
        // createBitmap always gives a new bitmap here, so the source is recycled and the caller
        // must not use it afterwards.
        if (output != source) {
            source.recycle();
        }
        return output;
    }

    @Override
    public String key() {
        // Picasso caches transformed results by this key, so the radius is part of it and two
        // radii give two cache entries.
        return "circify(" + radius + ")";
    }
}
