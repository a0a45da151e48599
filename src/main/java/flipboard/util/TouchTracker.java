/*
 * Records the start of one touch gesture and registers itself as the manager's current touch;
 * callers update the public movement fields as the gesture goes on. The static thresholds are
 * computed once, from the system touch slop, when the first tracker is built.
 */
package flipboard.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import flipboard.service.FlipboardManager;

public final class TouchTracker {
    public final boolean allowHorizontal;
    public final boolean allowVertical;
    public boolean consumed;
    public boolean moved;
    public float startX;
    public float startY;
    public final long eventTime;
    public boolean multiTouch;
    public float deltaX;
    public float deltaY;
    public int activePointer;

    final Context context;
    public static int moveThreshold;
    public static int maxSlop;
    public static float density;

    public TouchTracker(MotionEvent event, boolean allowHorizontal, boolean allowVertical) {
        this.allowHorizontal = allowHorizontal;
        this.allowVertical = allowVertical;
        this.eventTime = event.getEventTime();
        this.context = FlipboardManager.getInstance().getApp();
        // Raw coordinates are relative to the screen, so the start point doesn't shift when the
        // view moves.
        this.startX = event.getRawX();
        this.startY = event.getRawY();
        FlipboardManager.getInstance().currentTouch = this;
        multiTouch = event.getPointerCount() > 1;
        // A maxSlop of zero means the thresholds are not set yet. Example: a slop of 16 px gives
        // maxSlop 80 and moveThreshold 48.
        if (maxSlop == 0) {
            int slop = ViewConfiguration.get(context).getScaledTouchSlop();
            maxSlop = slop * 5;
            moveThreshold = slop * 3;
            density = context.getResources().getDisplayMetrics().density;
        }
    }

    public boolean hasMoved() {
        // Movement past the threshold on either axis counts, whatever allowHorizontal and
        // allowVertical say; a deltaX of -50 against a threshold of 48 returns true.
        return Math.abs(deltaX) > moveThreshold || Math.abs(deltaY) > moveThreshold;
    }

    public boolean isMultiTouch() {
        return multiTouch;
    }
}
