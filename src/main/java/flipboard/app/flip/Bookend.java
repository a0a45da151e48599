/*
 * Base of the two bookend page states: it draws its picture through StartPage.drawBookend, reusing
 * the same PageBitmap each time. It redraws whenever flipToRefresh, the orientation, the page size
 * or, through EndPage, pulled changes.
 */
package flipboard.app.flip;

import android.graphics.Typeface;

/**
 * A page before the first or after the last page: the renderer's background with the arrow and a
 * title in one half, which turns to the release title once the page next to it is pulled far
 * enough ({@link StartPage}, {@link EndPage}).
 */
abstract class Bookend extends PageState {

    private final boolean firstHalf;
    private final String title;
    private final String releaseTitle;
    private final int padding;
    private final Typeface typeface;
    boolean flipToRefresh;
    boolean pulled;
    private PageBitmap picture;

    Bookend(FlipContainer container, PageManager renderer, boolean firstHalf, String title, String releaseTitle, int padding, Typeface typeface) {
        super(container, renderer);
        this.firstHalf = firstHalf;
        this.title = title;
        this.releaseTitle = releaseTitle;
        this.padding = padding;
        this.typeface = typeface;
        // Sets the flag that PageState keeps for bookend pages.
        bookend = true;
    }

    /** Whether the page shows the arrow and titles at all. */
    public final void setFlipToRefresh(boolean flipToRefresh) {
        this.flipToRefresh = flipToRefresh;
        render();
    }

    @Override
    public void setLayout(boolean vertical, int width, int height, int viewWidth, int viewHeight, float x, float y) {
        // Taken before super.setLayout runs; only a change of orientation or page size redraws,
        // and a move of x, y or a change of view size alone does not.
        boolean changed = vertical != this.vertical || width != this.width || height != this.height;
        super.setLayout(vertical, width, height, viewWidth, viewHeight, x, y);
        if (changed) {
            render();
        }
    }

    /** The start page's arrow turns once pulled; the end page's arrow turns back once pulled. */
    final void render() {
        // The sixth argument is true for a pulled start page and for an end page not pulled:
        // firstHalf true and pulled true give true, and firstHalf false and pulled false give true
        // as well.
        picture = StartPage.drawBookend(picture, this, firstHalf, flipToRefresh, pulled ? releaseTitle : title,
                firstHalf == pulled, padding, typeface);
        setBitmap(picture);
    }
}
