package flipboard.app.flip;

import android.graphics.Typeface;

/**
 * The bookend after the last page. Lifting the last page shows it: the renderer's background with
 * the arrow and a title in its second half. Once the last page is lifted past {@link #X} it shows
 * the release title instead.
 */
public class EndPage extends PageState {

    /** Lifting the last page to an angle below this counts as pulled far enough to let go. */
    public static final float X = (float) (Math.PI * 2 / 3);

    private final String title;
    private final String releaseTitle;
    private final int padding;
    private final Typeface typeface;
    private boolean flipToRefresh;
    private boolean pulled;
    private PageBitmap picture;

    public EndPage(FlipContainer container, PageManager renderer, String title, String releaseTitle, int padding, Typeface typeface) {
        super(container, renderer);
        this.title = title;
        this.releaseTitle = releaseTitle;
        this.padding = padding;
        this.typeface = typeface;
        bookend = true;
    }

    /** Whether the page shows the arrow and titles at all. */
    public final void setFlipToRefresh(boolean flipToRefresh) {
        this.flipToRefresh = flipToRefresh;
        render();
    }

    /** Follows the angle of the last page, which lies on this one. */
    final void lastPageMoved(float angle) {
        boolean pulled = angle < X;
        if (pulled != this.pulled) {
            this.pulled = pulled;
            if (flipToRefresh) {
                render();
            }
        }
    }

    @Override
    public void setLayout(boolean vertical, int width, int height, int viewWidth, int viewHeight, float x, float y) {
        boolean changed = vertical != this.vertical || width != this.width || height != this.height;
        super.setLayout(vertical, width, height, viewWidth, viewHeight, x, y);
        if (changed) {
            render();
        }
    }

    private void render() {
        picture = StartPage.drawBookend(picture, this, false, flipToRefresh, pulled ? releaseTitle : title, !pulled, padding, typeface);
        setBitmap(picture);
    }
}
