package flipboard.gui;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * Takes a list of {@link android.view.View.OnTouchListener} and executes the first one that works.
 */
public final class ExclusiveTouchListener implements View.OnTouchListener {
    private OnTouchListener[] listeners;
    private OnTouchListener activeListener;

    public ExclusiveTouchListener(OnTouchListener... listeners) {
        this.listeners = listeners;
    }

    /**
     * ACTION_DOWN clears the owner at the start of each gesture. Until a listener returns true,
     * every event is offered to all listeners in order. The first to accept owns the rest of the
     * gesture, and the others get a copy as ACTION_CANCEL. Once owned, events go only to the owner
     * and always count as consumed.
     */
    @Override public final boolean onTouch(View view, MotionEvent event) {
        boolean consumesEvent = false;

        // if this is a new request the lets start over
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            activeListener = null;
        }

        if (activeListener == null) {
            // find new active listener
            for (OnTouchListener listener : listeners) {
                if (listener.onTouch(view, event)) {
                    activeListener = listener;

                    // send a cancel to the other listeners
                    MotionEvent ev = MotionEvent.obtain(event);
                    ev.setAction(MotionEvent.ACTION_CANCEL);

                    for (OnTouchListener otherListener : listeners) {
                        if (otherListener != activeListener) {
                            otherListener.onTouch(view, ev);
                        }
                    }
                    // A copy from obtain must be recycled after use.
                    ev.recycle();
                    consumesEvent = true;
                    break;
                }
            }
        } else {
            // forward to the active listener
            activeListener.onTouch(view, event);
            consumesEvent = true;
        }
        return consumesEvent;
    }
}
