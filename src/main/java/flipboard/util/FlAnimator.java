/*
 * Runs simple time-based animations from one shared background thread. Constructing an animator
 * subclass calls start(): prepare() first cancels any running animator of the same class on the
 * same target, then AnimatorThread.add stamps the start time, lists it and wakes the thread. About
 * every 33 ms the thread posts a UI-thread pass that computes each animator's progress from
 * elapsed time, calls applyProgress, and drops animators that reach 1. ScaleAnimator steps a
 * Scalable's scale, while ViewMoveAnimator lays the view out at its end bounds, slides it there
 * with a platform TranslateAnimation and invalidates the parent area along the path.
 */
package flipboard.util;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import flipboard.service.FlipboardManager;

import java.util.ArrayList;

public abstract class FlAnimator {

    /**
     * Implemented by views whose scale can be animated; ViewMoveAnimator also checks for it to
     * widen the redrawn area.
     */
    public interface Scalable {
        /**
         * Gets the view's current scale.
         */
        float getScale();

        /**
         * Sets the view's scale.
         */
        void setScale(float scale);
    }

    public static final class ScaleAnimator extends FlAnimator {
        final Scalable view;
        final float startScale, endScale;

        public ScaleAnimator(Scalable view, float targetScale, int duration) {
            super(view, duration);
            this.view = view;
            // Captured before start(), so a scale animation that replaces an earlier one on the
            // same view continues from wherever that one left off.
            startScale = view.getScale();
            endScale = targetScale;
            start();
        }

        @Override protected final void applyProgress(float progress) {
            // Linear interpolation: start 1, end 2 and progress 0.5 give a scale of 1.5.
            view.setScale(startScale + (endScale-startScale)*progress);
        }
    }

    public static final class ViewMoveAnimator extends FlAnimator {
        final View view;
        final Runnable endAction;
        final Rect startRect, endRect, padding;
        final int startWidth, startHeight;

        public ViewMoveAnimator(View view, int duration, Rect end, Rect padding, Runnable endAction) {
            super(view, duration);
            this.view = view;
            // A null padding falls back to the shared zero-size sTempRect, so invalidation covers
            // just the view's bounds.
            this.padding = padding == null ? sTempRect : padding;
            this.endAction = endAction;
            endRect = end;
            startRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
            // Only Scalable views record a start size; 0 for other views disables the scaled
            // branch in applyProgress.
            if (view instanceof Scalable) {
                startWidth  = startRect.right - startRect.left;
                startHeight = startRect.bottom - startRect.top;
            } else
                startHeight = startWidth = 0;
            start();
        }

        /**
         * super.prepare() removes any earlier move animator on this view first. The view is then
         * placed at its end bounds at once, and the TranslateAnimation starts at the old offset
         * and eases to 0; e.g. start left 100 and end left 300 animate x from -200 to 0.
         */
        @Override protected final void prepare() {
            super.prepare();
            view.layout(endRect.left, endRect.top, endRect.right, endRect.bottom);
            final Animation animation = new TranslateAnimation(startRect.left - endRect.left, 0, startRect.top - endRect.top, 0);
            animation.setDuration(duration);
            view.startAnimation(animation);
            // After duration the animation is cleared only if it is still the one attached, so a
            // newer animation on the same view is kept; endAction then runs. This timer runs apart
            // from the animator thread's frames.
            FlipboardManager.getInstance().postDelayed(duration, new Runnable() {
                @Override public final void run() {
                    if (view.getAnimation() == animation)
                        view.clearAnimation();
                    if (endAction != null)
                        endAction.run();
                }
            });
        }

        @Override protected final void applyProgress(float progress) {
            // The interpolated top-left is used to invalidate the parent around the view plus
            // padding, so the area it passes over is redrawn each frame.
            int left = startRect.left + (int) ((endRect.left - startRect.left) * progress),
                top  = startRect.top  + (int) ((endRect.top  - startRect.top) * progress);
            View parent = (View) view.getParent();
            if (parent != null)
            {
                if (startWidth > 0)
                {
                    float scale = ((Scalable)view).getScale();
                    // A scale above 1 widens the area by the scaled size on every side; e.g.
                    // startWidth 100 at scale 1.5 gives changeX 150.
                    if (scale > 1)
                    {
                        int changeX = (int) (startWidth  * scale + 0.5f),
                            changeY = (int) (startHeight * scale + 0.5f);
                        parent.invalidate(left - padding.left - changeX, top - padding.top  - changeY, left + startWidth + padding.right  + changeX, top + startHeight + padding.bottom + changeY);
                        return;
                    }
                }
                parent.invalidate(left - padding.left, top - padding.top, left + view.getWidth() + padding.right, top + view.getHeight() + padding.bottom);
            }
        }

    }

    /**
     * Shared zero-size rect used as default padding.
     */
    static final Rect sTempRect = new Rect();
    /**
     * Set by AnimatorThread.add and read by the UI-thread pass to compute progress.
     */
    long startTime;
    boolean running;
    /**
     * Identity key; a new animator of the same class on the same target replaces the old one.
     */
    Object target;
    final int duration;

    FlAnimator(Object target, int duration) {
        this.target = target;
        this.duration = duration;
    }

    /**
     * Created and started when the class is initialized, so one thread serves every animator.
     */
    static AnimatorThread sAnimatorThread = new AnimatorThread();


    static final class AnimatorThread extends Thread {

        /**
         * Changed by add and remove under this thread's lock, and iterated and trimmed by the
         * UI-thread pass.
         */
        final ArrayList<FlAnimator> animations = new ArrayList<FlAnimator>();

        AnimatorThread () {
            super("FLAnimatorThread");
            start();
        }

        final synchronized void remove(FlAnimator animation) {
            // Walks backwards so removing an entry does not skip the next one; matches need the
            // same target object and the exact same class.
            for (int i = animations.size(); --i>=0;) {
                FlAnimator current = animations.get(i);
                if (current.target == animation.target && current.getClass() == animation.getClass()) {
                    animations.remove(i);
                }
            }
        }

        final synchronized void add(FlAnimator animation) {
            // Each animator instance may be started once; start again on the same object throws.
            if (animation.running) throw new IllegalStateException("animation " + animation + " already running");
            animation.running = true;
            animation.startTime = System.currentTimeMillis();
            animations.add(animation);
            notify();
        }

        @Override public final void run() {
            long frameTime = System.currentTimeMillis();
            try
            {
                while (true) {
                    // One timestamp per pass, so every animator in a pass sees the same time.
                    final long now = frameTime;
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override public final void run() {
                            for (int i = animations.size(); --i >= 0;) {
                                FlAnimator animation = animations.get(i);
                        
                                float done;
                                if (animation.duration == 0)
                                    done = 1;
                                else
                                    done = (float)(now - animation.startTime) / (float) animation.duration;
                                // Progress above 0.98 snaps to 1 so the end state is applied
                                // exactly and the animator removed; e.g. 296 ms into a 300 ms
                                // animation gives 0.987, treated as 1. A duration of 0 finishes in
                                // one pass.
                                if (done > 0.98f) done = 1;
                                try {
                                    animation.applyProgress(done);
                                } catch (Throwable t) {
                                    FlipLog.MAIN.error("error in animation: %-E", t);
                                    // An animator that throws is logged and treated as finished,
                                    // so it is removed and does not fail on every frame.
                                    done = 1;
                                }
                                if (done >= 1) {
                                    animations.remove(i);
                                }
                            }
                        }
                    });
                    // block until next frame time
                    try {
                        synchronized (this) {
                            // With nothing to run the thread waits until add calls notify;
                            // otherwise it sleeps until 33 ms after the last frame time, about 30
                            // passes a second, and does not wait at all if that moment has passed.
                            if (animations.size() == 0) {
                                wait();
                                frameTime = System.currentTimeMillis();
                            }
                            else {
                                long nextFrameTime = frameTime + 33;
                                frameTime = System.currentTimeMillis();
                                if (nextFrameTime > frameTime) {
                                    wait(nextFrameTime - frameTime);
                                }
                            }
                        }
                    }
                    catch (InterruptedException e) { break; }
                }
            }
            finally {
                FlipLog.MAIN.debug("animator thread exiting!");
            }
        }
    }

    public final void start() {
        // prepare must come before add: remove matches on target and class, so reversing the order
        // would also drop this new animator.
        prepare();
        sAnimatorThread.add(this);
    }

    protected void prepare() {
        sAnimatorThread.remove(this);
    }

    /**
     * Called on the UI thread with progress at most 1; a value of 1 is the final call before
     * removal.
     */
    abstract void applyProgress(float done);

}
