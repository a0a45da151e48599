/*
 * Tracks how far the last page is lifted through lastPageMoved, and switches between the title and
 * the release title when the angle crosses RELEASE_ANGLE.
 */
package flipboard.app.flip;

import android.graphics.Typeface;

/**
 * The bookend after the last page. Lifting the last page shows it: the renderer's background with
 * the arrow and a title in its second half. Once the last page is lifted past {@link #RELEASE_ANGLE} it shows
 * the release title instead.
 */
public class EndPage extends Bookend {

    /** Lifting the last page to an angle below this counts as pulled far enough to let go. */
    public static final float RELEASE_ANGLE = (float) (Math.PI * 2 / 3);

    public EndPage(FlipContainer container, PageManager renderer, String title, String releaseTitle, int padding, Typeface typeface) {
        super(container, renderer, false, title, releaseTitle, padding, typeface);
    }

    /** Follows the angle of the last page, which lies on this one. */
    final void lastPageMoved(float angle) {
        // RELEASE_ANGLE is 2*PI/3, about 2.09 rad or 120 degrees; an angle of 2.0 counts as
        // pulled, and 2.5 does not.
        boolean pulled = angle < RELEASE_ANGLE;
        if (pulled != this.pulled) {
            this.pulled = pulled;
            // pulled is updated even when flipToRefresh is off, so turning it on later renders the
            // current state.
            if (flipToRefresh) {
                render();
            }
        }
    }
}
