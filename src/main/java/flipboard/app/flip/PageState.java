/*
 * Holds one leaf of the flip renderer: its layout, the state of its picture and an angle between 0
 * and PI, and animates that angle once the page is let go. Touch code calls setAngle while a
 * finger holds the page. flip() then picks a target side, records the start angle and time and
 * asks the renderer to animate. step() moves the angle on to a given time and says when it has
 * arrived, and finishFlip() hands the outcome to the container on the main thread. The setters
 * only store values and end in requestRender, so each change shows on the next frame.
 */
package flipboard.app.flip;

import android.os.SystemClock;

import flipboard.toolbox.ScreenUtil;

/**
 * What the flip renderer knows about one page: its picture (a bitmap waiting for upload, then a GL
 * texture), its place on screen and its angle.
 * <p>
 * A page state is a leaf turning around the middle of the view. At angle PI it lies on the second
 * half (right, or bottom when vertical) showing the second half of its own page; at 0 it lies on the
 * first half showing the first half of the page after it. Pages before the current one lie at 0,
 * the current one and the ones after it at PI. The angle is changed on the main thread (by touch or
 * by {@link #flip}) and read on the GL thread, both under the renderer's lock.
 */
public class PageState {

    /** Frames per second the flip animations are paced for. */
    public static final int frameRate = 60;

    /** A release faster than this (radians per touch event) counts as a fling. */
    private static final float FLING_VELOCITY = 0.15f;

    /**
     * Receives onFlipStarted, onFlipEnded and onPageFlipFinished, and gives access to resources
     * for drawing.
     */
    final FlipContainer container;
    /**
     * Supplies the end bookend, the page list and the redraw and animation requests.
     */
    final PageManager renderer;

    /** Index of the page in its container; -1 for the start bookend. */
    public int pageIndex;
    /** A start or end page, not one of the container's pages. */
    public boolean bookend;
    /** The page keeps its place and picture (the bookends). */
    public boolean fixed;

    /**
     * In radians from 0 to PI. step() writes it directly rather than through setAngle, so the end
     * bookend is not told while a released page settles.
     */
    float angle;

    // Layout: size of the page and of the view, and where the page's top left corner lies in it.
    boolean vertical;
    int width;
    int height;
    int viewWidth;
    int viewHeight;
    float x;
    float y;

    // Picture.
    /** The page has been given content. */
    public boolean loaded;
    /** The page has a picture (uploaded or waiting for upload) that is up to date. */
    public boolean ready;
    /** The page's texture is out of date or not wanted; the renderer frees it. */
    public boolean needsTexture;
    /** The GL texture holds the page's picture. */
    public boolean hasTexture;
    /** The page owns the GL texture name {@link #cacheId}. */
    public boolean hasCacheId;
    public int cacheId;
    /** Waiting for upload on the GL thread. */
    PageBitmap bitmap;
    /** Size of the uploaded picture and of its texture. */
    int contentWidth;
    int contentHeight;
    int textureWidth;
    int textureHeight;

    // Flip.
    /** A finger holds the page; the angle follows the touch. */
    public volatile boolean flipping;
    /** The page turns as part of {@link FlipView2#flipToPage}. */
    public boolean autoFlipping;
    /** The flip is counted in the view's running flips. */
    public boolean counted;
    /** The last release of the page was a fling. */
    public boolean fastFlip;
    /** The page is not drawn while it turns. */
    public boolean hidden;
    /** Frames the current flip has been stepped. */
    public int flipStep;
    /** Time a full turn takes, in milliseconds. */
    public int flipDuration;
    /**
     * Set by flip() and cleared by step() on arrival; step() does nothing while it is false.
     */
    boolean settling;
    private FlipManager.Direction direction;
    /**
     * Whether the flip lands on the side that finishes the move in its direction.
     */
    private boolean completes;
    /**
     * startAngle and startTime are captured by flip(); step() interpolates from them towards
     * targetAngle.
     */
    private float startAngle;
    private float targetAngle;
    private long startTime;

    public PageState(FlipContainer container, PageManager renderer) {
        this.container = container;
        this.renderer = renderer;
    }

    public void setAngle(float angle) {
        this.angle = angle;
        // The end bookend changes its title when the last page is lifted far enough.
        EndPage endPage = renderer.endPage;
        // Only the last real page moves the end title; the bookend check keeps the start bookend,
        // whose index is -1, from matching when the list is empty and size() - 1 is also -1.
        if (endPage != null && !bookend && pageIndex == renderer.pages.size() - 1) {
            endPage.lastPageMoved(angle);
        }
        renderer.requestRender();
    }

    public final float getAngle() {
        return angle;
    }

    /**
     * Gives the page a new picture, uploaded on the next frame. Null keeps the picture it has.
     */
    public void setBitmap(PageBitmap bitmap) {
        // The flags stay as they were as well, so a page that was never given content stays not
        // loaded.
        if (bitmap == null) {
            return;
        }
        this.bitmap = bitmap;
        // The texture holds the old picture until the new one is uploaded, before the next draw.
        hasTexture = false;
        loaded = true;
        ready = true;
        renderer.requestRender();
    }

    public void setLayout(boolean vertical, int width, int height, int viewWidth, int viewHeight, float x, float y) {
        this.vertical = vertical;
        this.width = width;
        this.height = height;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.x = x;
        this.y = y;
        renderer.requestRender();
    }

    /**
     * Lets go of the page: it turns on by itself to the side {@code velocity} points at (towards 0
     * when negative, towards PI when positive, to the nearer side when 0), taking
     * {@code duration} ms for a full turn.
     *
     * @param notify  tell the container at once when the flip will complete, so it moves to the
     *                new page
     * @param visible draw the page while it turns
     */
    public void flip(FlipManager.Direction direction, boolean notify, float velocity, int duration, boolean visible) {
        this.direction = direction;
        float pi = (float) Math.PI;
        // A negative velocity always ends at 0 and a positive one at PI; only an exact 0 uses the
        // position. For example, angle 1.2 is below PI/2 (about 1.571) and goes to 0, while angle
        // 2.0 goes to PI.
        if (velocity < 0) {
            targetAngle = 0;
        } else if (velocity > 0) {
            targetAngle = pi;
        } else {
            targetAngle = angle < pi / 2 ? 0 : pi;
        }
        // NEXT completes when the page lands at 0, on the first half; any other direction
        // completes at PI. A flip that springs back leaves completes false.
        completes = direction == FlipManager.Direction.NEXT ? targetAngle == 0 : targetAngle == pi;
        // The threshold is strict and uses the magnitude: -0.2 counts as a fling, 0.15 and 0.1 do
        // not.
        fastFlip = Math.abs(velocity) > FLING_VELOCITY;
        hidden = !visible;
        flipDuration = duration;
        // Resets the step count and captures the current angle and time, so step() interpolates
        // from where the finger left the page.
        flipStep = 0;
        startAngle = angle;
        startTime = SystemClock.uptimeMillis();
        settling = true;
        // A page that springs back never calls onFlipStarted, and with notify false the container
        // hears only onFlipEnded from finishFlip.
        if (notify && completes) {
            container.onFlipStarted(direction);
        }
        renderer.startAnimation();
    }

    /**
     * Moves a released page on to the time {@code now}.
     *
     * @return whether the page has just arrived
     */
    boolean step(long now) {
        // While a finger holds the page again, no time is consumed and the angle stays under touch
        // control.
        if (!settling || flipping) {
            return false;
        }
        // Counts calls to step(), not frames elapsed.
        flipStep++;
        float pi = (float) Math.PI;
        // A page let go half way turns the rest in half the time.
        long duration = Math.max(1, (long) (flipDuration * Math.abs(targetAngle - startAngle) / pi));
        float t = Math.min(1f, (now - startTime) / (float) duration);
        // Quadratic ease-out: t = 0.5 gives 0.75, so the page moves fast at first and slows as it
        // lands.
        float eased = 1 - (1 - t) * (1 - t);
        angle = startAngle + (targetAngle - startAngle) * eased;
        // On arrival the angle is snapped exactly to the target to drop rounding error, and
        // clearing settling makes later calls return false. A hidden page is shown again.
        if (t >= 1) {
            angle = targetAngle;
            settling = false;
            hidden = false;
            return true;
        }
        return false;
    }

    /** Reports the end of a flip on the main thread. */
    void finishFlip() {
        // Copies the fields into finals because the posted runnable runs later, when another
        // flip() may already have overwritten direction and completes.
        final FlipManager.Direction direction = this.direction;
        final boolean completes = this.completes;
        final boolean counted = this.counted;
        // Cleared at once, so onPageFlipFinished is posted only once per counted flip even if
        // finishFlip runs again.
        this.counted = false;
        ScreenUtil.handler.post(new Runnable() {
            @Override
            public void run() {
                // The direction is null when flip() was never called.
                if (completes && direction != null) {
                    container.onFlipEnded(direction);
                }
                if (counted) {
                    container.onPageFlipFinished(PageState.this);
                }
                autoFlipping = false;
                // Draw once more, so a finished flip no longer covers the page views.
                renderer.requestRender();
            }
        });
    }

    /** Whether the page lies anywhere between its two resting sides. */
    final boolean isMoving() {
        // Both bounds are strict, so a page within REST_EPSILON of 0 or PI counts as resting.
        return angle > PageManager.REST_EPSILON && angle < Math.PI - PageManager.REST_EPSILON;
    }
}
