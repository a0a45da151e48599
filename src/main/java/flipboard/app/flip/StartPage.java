/*
 * Draws the start bookend and swaps its title as the first page is pulled back. setAngle compares
 * the angle with RELEASE_ANGLE and redraws only when the page crosses it, so a drag does not
 * repaint on every event. drawBookend is a static helper that paints a bookend picture onto a
 * reused or new bitmap: the background first, then optionally an arrow and a one-line title
 * centred in one half of the page.
 */
package flipboard.app.flip;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.text.TextUtils;

/**
 * The bookend before the first page. Pulling the first page back shows it: the renderer's
 * background with the refresh arrow and a title in its first half. Pulled back further than
 * {@link #RELEASE_ANGLE}, it shows the release title instead, and letting go there refreshes.
 */
public class StartPage extends Bookend {

    /** Angle past which letting go of the first page refreshes. */
    public static final float RELEASE_ANGLE = (float) (Math.PI / 3);

    public StartPage(FlipContainer container, PageManager renderer, String title, String releaseTitle, int padding, Typeface typeface) {
        super(container, renderer, true, title, releaseTitle, padding, typeface);
    }

    @Override
    public void setAngle(float angle) {
        super.setAngle(angle);
        // RELEASE_ANGLE is about 1.047: angle 1.2 counts as pulled, 0.9 does not, and exactly PI/3
        // does not.
        boolean pulled = angle > RELEASE_ANGLE;
        // Redraws only on a change of side, not on every angle.
        if (pulled != this.pulled) {
            this.pulled = pulled;
            render();
        }
    }

    /**
     * Draws a bookend picture: the renderer's background over the whole page, and, if
     * {@code showTitle}, the arrow and {@code text} centred in the first or second half of the page.
     *
     * @param reuse   the bookend's earlier picture, drawn over again if it has the right size
     * @param flipped the arrow points the other way (the page is pulled far enough to let go)
     * @return the picture, or null while the page has no size
     */
    static PageBitmap drawBookend(PageBitmap reuse, PageState page, boolean firstHalf, boolean showTitle, String text, boolean flipped, int padding, Typeface typeface) {
        int width = page.width;
        int height = page.height;
        // Returns the earlier picture unchanged, possibly null, because a bitmap cannot be created
        // with a zero or negative size.
        if (width <= 0 || height <= 0) {
            return reuse;
        }
        PageBitmap picture = reuse;
        // A new bitmap is allocated only when there is none or the page size changed; otherwise
        // the old one is painted over.
        if (picture == null || picture.bitmap.getWidth() != width || picture.bitmap.getHeight() != height) {
            picture = new PageBitmap(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888), Color.WHITE);
        }
        picture.pageX = width;
        picture.pageY = height;
        Canvas canvas = new Canvas(picture.bitmap);
        Drawable background = page.renderer.background;
        if (background != null) {
            // Erasing first keeps the old arrow and title of a reused bitmap from showing through
            // where the background is transparent.
            picture.bitmap.eraseColor(Color.WHITE);
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        } else {
            picture.bitmap.eraseColor(Color.WHITE);
        }
        if (showTitle) {
            // The half the bookend shows when the page next to it is lifted.
            int left = 0;
            int top = 0;
            int right = width;
            int bottom = height;
            // Vertical pages split into top and bottom halves, others into left and right. For
            // example, width 800 with firstHalf gives 0 to 400, so centerX is 200.
            if (page.vertical) {
                if (firstHalf) {
                    bottom = height / 2;
                } else {
                    top = height / 2;
                }
            } else {
                if (firstHalf) {
                    right = width / 2;
                } else {
                    left = width / 2;
                }
            }
            float centerX = (left + right) / 2f;
            float centerY = (top + bottom) / 2f;
            Drawable arrow = page.renderer.arrow;
            float textTop = centerY;
            if (arrow != null) {
                // Falls back to four times the padding when the drawable reports no intrinsic
                // size, which Android signals with -1.
                int arrowWidth = arrow.getIntrinsicWidth() > 0 ? arrow.getIntrinsicWidth() : padding * 4;
                int arrowHeight = arrow.getIntrinsicHeight() > 0 ? arrow.getIntrinsicHeight() : padding * 4;
                int arrowLeft = (int) (centerX - arrowWidth / 2f);
                // The arrow's bottom edge sits on the centre line, and the text starts one padding
                // below it.
                int arrowTop = (int) (centerY - arrowHeight);
                arrow.setBounds(arrowLeft, arrowTop, arrowLeft + arrowWidth, arrowTop + arrowHeight);
                int save = canvas.save();
                if (flipped) {
                    // Rotates about the arrow's own centre, not the half's centre, so the arrow
                    // turns in place.
                    canvas.rotate(180, centerX, arrowTop + arrowHeight / 2f);
                }
                arrow.draw(canvas);
                // Restores the canvas so the rotation does not apply to the text.
                canvas.restoreToCount(save);
                textTop = centerY + padding;
            }
            if (!TextUtils.isEmpty(text)) {
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.GRAY);
                paint.setTextAlign(Paint.Align.CENTER);
                // 16 sp converted to pixels with scaledDensity, so the title follows the user's
                // font scale.
                paint.setTextSize(16 * page.container.getResources().getDisplayMetrics().scaledDensity);
                if (typeface != null) {
                    paint.setTypeface(typeface);
                }
                // Fits one line to the half's width minus the padding on each side: a 400 px half
                // with padding 20 leaves 360 px. Max(1) keeps the width positive when the padding
                // is larger than the half.
                CharSequence line = TextUtils.ellipsize(text, paint, Math.max(1, right - left - 2 * padding), TextUtils.TruncateAt.END);
                // drawText takes the baseline, and ascent is negative, so subtracting it puts the
                // top of the glyphs at textTop.
                canvas.drawText(line, 0, line.length(), centerX, textTop - paint.ascent(), paint);
            }
        }
        return picture;
    }
}
