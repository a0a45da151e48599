/*
 * Uses the page state's angle, layout and picture fields to turn a single tile in place, driven by
 * its own clock instead of flip() and step(). start() records the start time, and advance() maps
 * elapsed time linearly onto 0 to PI over DURATION and reports when the animation can be dropped.
 * setAngle shifts the clock so a turn resumes from any angle.
 */
package flipboard.app.flip;

import android.os.SystemClock;

import flipboard.toolbox.ScreenUtil;

/**
 * A tile on a page turning over from its old picture to its new one, drawn by the flip renderer on
 * top of the page. Two tile animations work as a pair: the one with the new picture (which has
 * {@link #source} set) runs the turn, the one with the old picture (which has {@link #target} set)
 * only lends it that picture.
 * <p>
 * The angle of a tile animation is how far the tile has turned, from 0 to PI. After the turn the
 * new picture stays on screen while {@link #running} is set, until the tile view itself has drawn.
 */
public class TileAnimation extends PageState {

    /** Time the turn of a tile takes, in milliseconds. */
    static final int DURATION = 400;

    /**
     * Whether flips at the end of a container may load more pages while tile animations run.
     */
    public static boolean allowPrefetch;

    /** The page the tile lies on; the animation is dropped once that page is no longer shown. */
    final FlipPage page;
    /** The animation with the old picture of the tile. */
    public TileAnimation source;
    /** The animation with the new picture of the tile. */
    public TileAnimation target;
    /** The new tile view has not drawn yet. */
    public volatile boolean running;
    /**
     * The time at which the angle would have been 0; setAngle moves it back.
     */
    private long startTime;
    private boolean started;

    public TileAnimation(FlipContainer container, PageManager renderer, FlipPage page) {
        super(container, renderer);
        this.page = page;
    }

    @Override
    public void setLayout(boolean vertical, int width, int height, int viewWidth, int viewHeight, float x, float y) {
        // The tile's place comes in screen coordinates; the renderer draws in the container's.
        int[] origin = ScreenUtil.locationOnScreen(container);
        super.setLayout(vertical, width, height, viewWidth, viewHeight, x - origin[0], y - origin[1]);
    }

    /** Starts the turn from the angle the tile has. */
    public final void start() {
        startTime = SystemClock.uptimeMillis();
        started = true;
        renderer.startAnimation();
    }

    @Override
    public void setAngle(float angle) {
        // Skips PageState.setAngle, so the end bookend hook never runs for tiles.
        this.angle = angle;
        // The turn goes on from the new angle.
        startTime = SystemClock.uptimeMillis() - (long) (DURATION * angle / Math.PI);
        renderer.requestRender();
    }

    /**
     * Turns the tile on to the time {@code now}.
     *
     * @return whether the animation is over and can be dropped
     */
    final boolean advance(long now) {
        // The old-picture animation never turns itself; it ends when its partner does.
        if (source == null) {
            // The old picture is dropped together with the new one.
            return target != null && target.done();
        }
        if (started) {
            // Linear, unlike the eased page flip.
            float t = Math.min(1f, (now - startTime) / (float) DURATION);
            angle = (float) (Math.PI * t);
        }
        return done();
    }

    private boolean done() {
        // An animation that was never started counts as turned, so it ends as soon as running is
        // cleared. A page that stops being primary ends it at any angle.
        boolean turned = !started || angle >= Math.PI;
        return (turned && !running) || !page.primary;
    }
}
