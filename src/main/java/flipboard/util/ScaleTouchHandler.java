/*
 * Gives a view press feedback: touch down shrinks it to 95% over 100 ms, and release or cancel
 * animates it back to full size. If the release comes while the shrink is still running, pressed
 * is still true, so the release only sets pendingRelease and the shrink's end listener starts the
 * restore. This keeps the view from growing back before it has finished shrinking.
 */
package flipboard.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.View;

public final class ScaleTouchHandler {

    private final View view;
    private final float pressedScale;
    private final long animDuration;

    /**
     * True from touch down until the shrink animation ends.
     */
    boolean pressed = false;
    boolean pendingRelease = false;

    public ScaleTouchHandler(View view) {
        this.view = view;
        this.pressedScale = 0.95f;
        this.animDuration = 100L;
    }

    public void onTouchEvent(MotionEvent event) {
        // Moves and other actions leave the scale as it is.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                view.animate()
                        .scaleX(pressedScale)
                        .scaleY(pressedScale)
                        .setDuration(animDuration)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                pressed = false;
                                if (pendingRelease) {
                                    pendingRelease = false;
                                    restoreScale();
                                }
                            }
                        });
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (pressed) {
                    pendingRelease = true;
                } else {
                    restoreScale();
                }
                break;
        }
    }

    /**
     * Animates back to scale 1 over the same duration as the shrink.
     */
    void restoreScale() {
        view.animate()
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(animDuration);
    }
}
