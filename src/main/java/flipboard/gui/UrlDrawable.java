/*
 * Starts loading a bitmap for a url when constructed. Once it arrives, the bitmap is drawn
 * centered and scaled to fit the bounds, keeping its aspect ratio, through a clamped BitmapShader
 * on the paint. Until then draw paints nothing, both intrinsic sizes are -1 and opacity is
 * translucent. setBounds rebuilds the shader matrix so the image follows size changes.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;

/**
 * Drawable that downloads an image from a url and draws it scaled to fit its bounds.
 */
public final class UrlDrawable extends Drawable {
    private Paint paint;
    /**
     * Null until the download delivers; the size, opacity and drawing methods all check it first.
     */
    Bitmap bitmap;

    /**
     * Downloads the image at the given url at 200x200.
     */
    public UrlDrawable(String url) {
        paint = new Paint();

        ImageManager.createBuilder(FlipboardManager.getInstance().appContext)
                .load(url)
                .loadBitmap(200, 200).subscribe(new EmptyObserver() {
            @Override
            public final void onNext(Object bitmap) {
                handleDownloadedBitmap((Bitmap) bitmap);
            }
        });
    }

    private void handleDownloadedBitmap(Bitmap bitmap) {
        FlipboardUtils.checkUiThread("UrlDrawable:handleDownloadedBitmap");
        this.bitmap = bitmap;
        applyBitmap(bitmap);
        // Asks the host to redraw now that a bitmap is available.
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (hasBitmap()) {
            // drawRect fills the bounds with the bitmap shader. The shader matrix places the
            // image within those bounds.
            canvas.drawRect(getBounds(), paint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        if (hasBitmap()) {
            // Opaque only when a bitmap is loaded and it has no alpha channel.
            if (!bitmap.hasAlpha()) {
                return PixelFormat.OPAQUE;
            }
        }
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicHeight() {
        return hasBitmap() ? bitmap.getHeight() : -1;
    }

    @Override
    public int getIntrinsicWidth() {
        return hasBitmap() ? bitmap.getWidth() : -1;
    }

    private boolean hasBitmap() {
        return bitmap != null;
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Without a bitmap the shader is built later in handleDownloadedBitmap, using the bounds
        // in effect then.
        if (hasBitmap()) {
            applyBitmap(bitmap);
        }
    }


    final void applyBitmap(Bitmap bitmap) {
        RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        RectF dst = new RectF(getBounds());
        Matrix matrix = new Matrix();
        // CENTER keeps the aspect ratio and centers the image. E.g. a 200x100 bitmap in 300x300
        // bounds scales by 1.5 to 300x150, 75 px from the top. CLAMP repeats the edge pixels
        // across the bands left over.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        BitmapShader bitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(matrix);
        paint.setAntiAlias(true);
        paint.setShader(bitmapShader);
    }
}
