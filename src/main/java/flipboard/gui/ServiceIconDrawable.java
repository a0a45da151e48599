/*
 * Starts an asynchronous OkHttp download from the constructor and decodes the body on the client's
 * callback thread. The bitmap is then posted to the main thread, where setBitmap stores it, sets
 * bounds if there are none and invalidates. Until then draw paints nothing and both intrinsic
 * sizes are -1, the Drawable value for no intrinsic size.
 */
package flipboard.gui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The icon of a service, fetched from its URL. It draws nothing and has no size until the image
 * has arrived; then it takes the image's size and asks its host to redraw it. A missing URL or a
 * failed download leaves it empty.
 */
public class ServiceIconDrawable extends Drawable {

    /**
     * Shared, so every icon reuses one client's connection pool and dispatcher; client() creates
     * it on first use.
     */
    private static OkHttpClient client;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Written only on the main thread, through the posted runnable; null until a download
     * succeeds.
     */
    private Bitmap bitmap;

    public ServiceIconDrawable(String iconUrl) {
        if (iconUrl != null) {
            load(iconUrl);
        }
    }

    /**
     * Synchronized, so icons created on several threads at once still share one client.
     */
    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }

    private void load(String iconUrl) {
        Request request;
        try {
            request = new Request.Builder().url(iconUrl).build();
        } catch (IllegalArgumentException e) {
            // Not an http(s) URL: there is nothing to fetch.
            return;
        }
        client().newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                try {
                    // An HTTP error status or a missing body gives no image; the finally block
                    // still closes the response.
                    if (!response.isSuccessful() || body == null) {
                        return;
                    }
                    // decodeStream returns null for data it cannot decode, so such a response is
                    // dropped as well.
                    final Bitmap decoded = BitmapFactory.decodeStream(body.byteStream());
                    if (decoded != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                setBitmap(decoded);
                            }
                        });
                    }
                } finally {
                    response.close();
                }
            }
        });
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        Rect bounds = getBounds();
        // Bounds the host has already set are kept, and the image is scaled into them; only empty
        // bounds take the image's size.
        if (bounds.isEmpty()) {
            setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        }
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, getBounds(), paint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap != null ? bitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap != null ? bitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the icon may have transparent pixels and draws nothing before it
        // loads.
        return PixelFormat.TRANSLUCENT;
    }
}
