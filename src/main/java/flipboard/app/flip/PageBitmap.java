/*
 * Renders a view or a page source into a bitmap and exposes its pixels as a ByteBuffer. A static
 * initializer looks up Bitmap's private mBuffer field by reflection. When the field can be read,
 * pixels refer to the bitmap's own backing array, so no copy is made after drawing. Otherwise each
 * render copies the pixels into a buffer allocated once at the bitmap's byte count. pageX and
 * pageY record the values passed in or the page source's size from the latest render.
 */
package flipboard.app.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public final class PageBitmap {

    public final Bitmap bitmap;
    private final Canvas canvas;
    private int backgroundColor;
    int pageX;
    int pageY;
    private ByteBuffer buffer;
    private byte[] pixels;

    /**
     * Static, so one access failure turns the reflection path off for every later instance.
     */
    private static Field bitmapBufferField;

    static {
        try {
            bitmapBufferField = Bitmap.class.getDeclaredField("mBuffer");
            bitmapBufferField.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    PageBitmap(Bitmap bitmap, int backgroundColor) {
        this.bitmap = bitmap;
        canvas = new Canvas(bitmap);
        this.backgroundColor = backgroundColor;
        if (bitmapBufferField != null) {
            try {
                pixels = (byte[]) bitmapBufferField.get(bitmap);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                // After an access failure this instance falls through to allocate its own copy
                // buffer.
                bitmapBufferField = null;
            }
        }
        if (bitmapBufferField == null) {
            buffer = ByteBuffer.allocate(bitmap.getByteCount());
        }
    }

    final void renderView(View view, int pageX, int pageY) {
        this.pageX = pageX;
        this.pageY = pageY;
        // The bitmap is erased only when the view has no background to paint over old content.
        if (view.getBackground() == null) {
            this.bitmap.eraseColor(this.backgroundColor);
        }

        // The save and restore pair keeps the scroll translation from leaking into later renders
        // on the same canvas.
        int restoreCount = this.canvas.save();

        if ((view.getScrollX()|view.getScrollY()) != 0) {
            this.canvas.translate(-view.getScrollX(), -view.getScrollY());
        }

        if (view instanceof FlipPage) {
            FlipPage page = (FlipPage) view;
            if (page.needsLayout()) {
                // A page that needs layout is re-measured at exactly its current measured size
                // before being drawn.
                view.measure(View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            page.source.drawPage(canvas, page.source.getCurrentPage());
        } else {
            view.draw(this.canvas);
        }

        this.canvas.restoreToCount(restoreCount);

        // Without access to the bitmap's own buffer, copy the pixels out
        if (bitmapBufferField == null) {
            ((Buffer) buffer).rewind();
            bitmap.copyPixelsToBuffer(buffer);
            pixels = buffer.array();
        }
    }

    public final ByteBuffer getPixelBuffer() {
        // The returned buffer wraps the array without copying; it is null on the copy path before
        // the first render.
        return pixels != null ? ByteBuffer.wrap(pixels) : null;
    }



    public final void renderPage(PageSource pageSource, int page) {
        // Unlike renderView, this path stores the source's size in pageX and pageY and does not
        // erase the bitmap first.
        pageX = pageSource.getWidth();
        pageY = pageSource.getHeight();

        pageSource.drawPage(canvas, page);

        // Without access to the bitmap's own buffer, copy the pixels out
        if (bitmapBufferField == null) {
            ((Buffer) buffer).rewind();
            bitmap.copyPixelsToBuffer(buffer);
            pixels = buffer.array();
        }
    }
}
