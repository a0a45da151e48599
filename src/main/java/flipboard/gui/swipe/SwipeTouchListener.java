/*
 * Lets a single view be dragged sideways and, when it is released far enough or flung fast enough,
 * animates it off to one side and reports it to the callback. ACTION_DOWN starts tracking only
 * when the callback allows swiping. ACTION_MOVE decides whether the gesture is a horizontal swipe,
 * then moves and fades the view. ACTION_UP either finishes the dismissal or springs the view back,
 * and ACTION_CANCEL springs it back. A non-null VelocityTracker marks a tracked gesture, and the
 * state for each gesture is cleared when it ends.
 */
package flipboard.gui.swipe;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public final class SwipeTouchListener implements View.OnTouchListener {

    View view;
    SwipeCallback listener;

    public SwipeTouchListener(View view, SwipeCallback listener) {
        ViewConfiguration vc = ViewConfiguration.get(view.getContext());
        touchSlop = vc.getScaledTouchSlop();
        // The platform's minimum fling speed is multiplied by 16, so a release counts as a fling
        // only when it is a clearly fast flick.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
        maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        this.view = view;
        this.listener = listener;
    }

    /**
     * Starts at 1 so that onTouch reads the real width once the view has one; any value below 2
     * counts as not yet measured.
     */
    private int viewWidth = 1;
    private int touchSlop;
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private float downX;
    private float downY;
    private boolean swiping;
    private VelocityTracker velocityTracker;
    /**
     * The last horizontal drag distance, added to each incoming event's location before it is
     * handled, which makes up for the view having been moved by translationX.
     */
    private float dragOffset;
    /**
     * Either +touchSlop or -touchSlop. It is taken off the translation so the view starts moving
     * from zero instead of jumping by the slop distance.
     */
    private int dragStartOffset;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        event.offsetLocation(dragOffset, 0);
        if (viewWidth < 2) {
            viewWidth = this.view.getWidth();
        }
        boolean result = false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                // When swiping isn't allowed, no tracker is made and the rest of the gesture is
                // ignored. Returning false leaves the down event to the view's own handling.
                if (listener.canSwipe()) {
                    velocityTracker = VelocityTracker.obtain();
                    velocityTracker.addMovement(event);
                }
                result = false;
                break;
            }

            case MotionEvent.ACTION_UP: {
                if (velocityTracker != null) {
                    float deltaX = event.getRawX() - downX;
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    float velocityX = velocityTracker.getXVelocity();
                    float absVelocityX = Math.abs(velocityX);
                    float absVelocityY = Math.abs(velocityTracker.getYVelocity());
                    boolean dismiss = false;
                    boolean dismissRight = false;
                    // Distance rule: the drag must be longer than half the width, e.g. width 400
                    // needs |deltaX| over 200, and viewWidth / 2 is integer division. Fling rule,
                    // in the branch below: the speed must lie between the fling limits, must be
                    // more horizontal than vertical, and the flick must point the same way as the
                    // drag.
                    if (Math.abs(deltaX) > viewWidth / 2 && swiping) {
                        dismiss = true;
                        dismissRight = deltaX > 0;
                    } else if (minFlingVelocity <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && absVelocityY < absVelocityX && swiping) {
                        // dismiss only if flinging in the same direction as dragging
                        dismiss = (velocityX < 0) == (deltaX < 0);
                        // In the fling branch a dismissal already needs the velocity sign to match
                        // the drag's, so this side agrees with deltaX whenever the view is
                        // dismissed.
                        dismissRight = velocityTracker.getXVelocity() > 0;
                    }
                    // A dismissal slides the view a full width toward the chosen side while it
                    // fades to transparent over 600 ms; a release that wasn't a swipe leaves the
                    // view untouched.
                    if (dismiss) {
                        // dismiss
                        this.view.animate()
                                .translationX(dismissRight ? viewWidth : -viewWidth)
                                .alpha(0)
                                .setDuration(600)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Alpha and translation are reset before onSwiped, so the
                                        // callback gets the view back in its resting state.
                                        SwipeTouchListener.this.view.setAlpha(1);
                                        SwipeTouchListener.this.view.setTranslationX(0);
                                        listener.onSwiped(SwipeTouchListener.this.view);
                                    }
                                });
                    } else if (swiping) {
                        // cancel
                        this.view.animate()
                                .translationX(0)
                                .alpha(1)
                                .setDuration(600)
                                .setListener(null);
                    }
                    // Runs whether or not the gesture became a swipe, so the next ACTION_DOWN
                    // starts from cleared state.
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragOffset = 0;
                    downX = downY = 0;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL: {
                if (velocityTracker != null) {
                    // A cancelled tracked gesture always animates back to full opacity and no
                    // offset, even if the view never moved.
                    this.view.animate()
                            .translationX(0)
                            .alpha(1)
                            .setDuration(600)
                            .setListener(null);
                    velocityTracker.recycle();
                    velocityTracker = null;
                    dragOffset = 0;
                    downX = downY = 0;
                    swiping = false;
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    float deltaX = event.getRawX() - downX;
                    float deltaY = event.getRawY() - downY;
                    // The horizontal distance must be past the slop and more than twice the
                    // vertical distance; e.g. slop 16 and deltaX 40 need |deltaY| below 20.
                    if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                        // Only swipe if we're scrolling more along the x-axis
                        swiping = true;
                        dragStartOffset = deltaX > 0 ? touchSlop : -touchSlop;
                        // Keeps the parent, such as a scrolling container, from taking over the
                        // rest of the gesture.
                        this.view.getParent().requestDisallowInterceptTouchEvent(true);

                        // Cancel the view's own touch handling
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // A copy of the event turned into ACTION_CANCEL makes the view drop its
                        // own press or click handling, and the copy is recycled afterwards. This
                        // runs on every move that passes the test above, not only the first one.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL | (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        this.view.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                    }

                    if (swiping) {
                        // Returning true consumes the move, so the view does not handle it as
                        // well.
                        result = true;
                        dragOffset = deltaX;
                        this.view.setTranslationX(deltaX - dragStartOffset);
                        // Alpha fades in a straight line to zero at half the width, clamped to
                        // 0..1; e.g. width 400 and deltaX 100 give 1 - 0.5 = 0.5.
                        this.view.setAlpha(Math.max(0f, Math.min(1f,
                                1f - 2f * Math.abs(deltaX) / viewWidth)));
                    }
                }
                break;
            }
        }
        return result;
    }

    public interface SwipeCallback {
        /**
         * Return true if this view can swipe.
         */
        boolean canSwipe();

        /**
         * Called after the view has been swiped offscreen and its alpha and translation have been reset.
         *
         * @param view The view
         */
        void onSwiped(View view);
    }

}
