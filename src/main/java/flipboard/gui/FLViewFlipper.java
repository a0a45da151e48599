/*
 * Uses the flipper's children as a stack whose top is the displayed child. pushView adds a child
 * above the displayed one and shows it. goBack shows the child below and removes the old top,
 * either at once or after the out animation. Indexes below the displayed child are the path back
 * to the root at index 0.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

/**
 * A view flipper used as a drill-down stack: the first child is the root, pushed views go on
 * top, and going back shows the view below and drops the one that was on top.
 */
public class FLViewFlipper extends ViewFlipper {

    public FLViewFlipper(Context context) {
        super(context);
    }

    public FLViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Views above the displayed one (left from an earlier goBack still animating out) are
     * dropped, then the view is added on top and shown.
     */
    public void pushView(View view) {
        int displayed = getDisplayedChild();
        // For example, with children 0 to 3 and child 1 displayed, children 3 and 2 are removed
        // before the new view becomes child 2.
        while (getChildCount() > displayed + 1) {
            removeViewAt(getChildCount() - 1);
        }
        addView(view);
        setDisplayedChild(getChildCount() - 1);
    }

    public boolean isAtRoot() {
        // Child 0 is the root; an empty flipper also counts as being at the root.
        return getDisplayedChild() <= 0;
    }

    /**
     * Shows the view below the top one and removes the top one once its out animation, if any,
     * has run. Does nothing at the root.
     */
    public void goBack() {
        if (isAtRoot()) {
            return;
        }
        final View top = getCurrentView();
        setDisplayedChild(getDisplayedChild() - 1);
        Animation out = getOutAnimation();
        if (out == null) {
            removeView(top);
        } else {
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Removes the view only while it still sits above the displayed child. If
                    // pushView has already removed it, indexOfChild returns -1 and nothing
                    // happens.
                    if (indexOfChild(top) > getDisplayedChild()) {
                        removeView(top);
                    }
                }
            }, out.getDuration());
        }
    }
}
