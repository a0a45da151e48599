/*
 * Providers live in a static map keyed by background colour and are never removed. findBitmap
 * records the page size, which isReady and createBitmap then use in place of the screen size. It
 * also passes the page to touch, which keeps the recency list and the weak bitmap map in step. All
 * public methods synchronize on the provider, so touch and the two collections are only used under
 * that lock.
 */
package flipboard.app.flip;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.WeakHashMap;

/**
 * Renders pages into {@link PageBitmap}s for the flip renderer. There is one provider per page
 * background color. Each page keeps its bitmap while it is among the most recently rendered pages,
 * so capturing the same page again reuses its memory; a page pushed out of that set loses its
 * bitmap (a page state may still hold it until it is uploaded) and gets a new one next time.
 */
public final class PageBitmapProvider {

    /** How many pages keep a bitmap for reuse. */
    private static final int MAX_PAGE_BITMAPS = 8;

    /**
     * Read and filled only in the static synchronized get, so every lookup holds the class lock.
     */
    private static final SparseArray<PageBitmapProvider> providers = new SparseArray<PageBitmapProvider>();

    private final int backgroundColor;
    private final DisplayMetrics displayMetrics;
    /** Size of the pages, known once a page has been laid out. */
    private int pageWidth;
    private int pageHeight;
    /** Bitmaps of the pages; a page that goes away takes its bitmap with it. */
    private final WeakHashMap<FlipPage, PageBitmap> pageBitmaps = new WeakHashMap<FlipPage, PageBitmap>();
    /** The pages with a bitmap, least recently rendered first. */
    private final LinkedList<WeakReference<FlipPage>> recentPages = new LinkedList<WeakReference<FlipPage>>();

    private PageBitmapProvider(Context context, int backgroundColor) {
        this.backgroundColor = backgroundColor;
        displayMetrics = context.getResources().getDisplayMetrics();
    }

    /** The provider for pages with the given background color. */
    public static synchronized PageBitmapProvider get(Context context, int backgroundColor) {
        PageBitmapProvider provider = providers.get(backgroundColor);
        if (provider == null) {
            // The provider outlives any one screen in the static map, so it takes the application
            // context when there is one.
            provider = new PageBitmapProvider(context.getApplicationContext() != null ? context.getApplicationContext() : context, backgroundColor);
            providers.put(backgroundColor, provider);
        }
        return provider;
    }

    /**
     * Whether there is memory to render another page now; while there is not, captures wait for a
     * later pass.
     */
    public synchronized boolean isReady() {
        int width = pageWidth > 0 ? pageWidth : displayMetrics.widthPixels;
        int height = pageHeight > 0 ? pageHeight : displayMetrics.heightPixels;
        // Four bytes per ARGB_8888 pixel: a 1080 x 1920 page needs 8,294,400 bytes, and rendering
        // goes ahead only while more than twice that, 16,588,800 bytes, is left below the heap
        // limit.
        long needed = 4L * width * height;
        Runtime runtime = Runtime.getRuntime();
        // Heap still obtainable: the limit minus what is in use now, that is, allocated minus
        // free.
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        return available > 2 * needed;
    }

    /** A new, empty bitmap of page size (the screen size until a page has been laid out). */
    public synchronized PageBitmap createBitmap() {
        int width = pageWidth > 0 ? pageWidth : displayMetrics.widthPixels;
        int height = pageHeight > 0 ? pageHeight : displayMetrics.heightPixels;
        return newBitmap(width, height);
    }

    /**
     * The page's current picture, drawn now into the page's bitmap. Null while the page has no size
     * or no source.
     */
    public synchronized PageBitmap findBitmap(FlipPage page) {
        int width = page.getWidth();
        int height = page.getHeight();
        if (width <= 0 || height <= 0 || page.source == null) {
            return null;
        }
        // Recorded on every capture, so later createBitmap and isReady calls size for the last
        // page seen.
        pageWidth = width;
        pageHeight = height;
        PageBitmap bitmap = pageBitmaps.get(page);
        // A page of the same size reuses and redraws its existing bitmap; a page whose size
        // changed gets a new one, and the old one is no longer tied to the page.
        if (bitmap == null || bitmap.bitmap.getWidth() != width || bitmap.bitmap.getHeight() != height) {
            bitmap = newBitmap(width, height);
            pageBitmaps.put(page, bitmap);
        }
        touch(page);
        bitmap.renderView(page, width, height);
        return bitmap;
    }

    /** A new bitmap with {@code view} drawn into it at the view's size. */
    public synchronized PageBitmap renderBitmap(View view) {
        // At least one pixel each way, since Bitmap.createBitmap rejects a zero width or height.
        int width = Math.max(1, view.getWidth());
        int height = Math.max(1, view.getHeight());
        PageBitmap bitmap = newBitmap(width, height);
        bitmap.renderView(view, width, height);
        return bitmap;
    }

    private PageBitmap newBitmap(int width, int height) {
        return new PageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), backgroundColor);
    }

    /**
     * Moves {@code page} to the end of the recently rendered pages, and forgets the bitmaps of the
     * least recently rendered pages beyond {@link #MAX_PAGE_BITMAPS}.
     */
    private void touch(FlipPage page) {
        Iterator<WeakReference<FlipPage>> it = recentPages.iterator();
        while (it.hasNext()) {
            FlipPage recent = it.next().get();
            // Drops cleared references and any earlier entry of this page, so each page is listed
            // once and the list holds only live pages.
            if (recent == null || recent == page) {
                it.remove();
            }
        }
        recentPages.add(new WeakReference<FlipPage>(page));
        // With the limit of 8, rendering a ninth distinct page removes the least recently rendered
        // one from the list and takes its bitmap out of the map.
        while (recentPages.size() > MAX_PAGE_BITMAPS) {
            FlipPage oldest = recentPages.removeFirst().get();
            if (oldest != null) {
                pageBitmaps.remove(oldest);
            }
        }
    }
}
