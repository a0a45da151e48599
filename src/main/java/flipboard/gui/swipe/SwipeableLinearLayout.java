/*
 * Vertical LinearLayout whose children can each be given a SwipeTouchListener; a null callback
 * adds the view without any swipe handling.
 */
package flipboard.gui.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class SwipeableLinearLayout extends LinearLayout {

    public SwipeableLinearLayout(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
    }

    public SwipeableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }

    public final void addSwipeableView(View view, SwipeTouchListener.SwipeCallback swipeCallback) {
        if (swipeCallback != null) {
            view.setOnTouchListener(new SwipeTouchListener(view, swipeCallback));
        }
        addView(view);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                0,
                1);
    }
}
