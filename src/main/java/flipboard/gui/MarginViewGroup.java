/*
 * Provides two static row helpers. Each passes a view to the inherited layoutLeftToRight or
 * layoutRightToLeft and turns the result into a signed step. A caller adds that step to x to reach
 * the next slot in either direction.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link BaseViewGroup} with helpers that place children in rows.
 */
public abstract class MarginViewGroup extends BaseViewGroup {

    public MarginViewGroup(Context context) {
        super(context);
    }

    public MarginViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MarginViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Places the view in a row of the given height, centred vertically, starting at x and going
     * toward the row's end: rightwards, or leftwards when rtl. Returns the signed distance to the
     * next start position (negative when rtl).
     */
    public static int layoutCenteredInRow(View view, int x, int rowHeight, boolean rtl) {
        // A gone view returns 0, so the caller's x stays where it was.
        if (isGone(view)) {
            return 0;
        }
        if (rtl) {
            // The helper's result is negated so the step goes leftwards in RTL: a result of 48 is
            // returned as -48, and the caller's next x is 48 smaller.
            return -layoutRightToLeft(view, x, 0, rowHeight, Gravity.CENTER_VERTICAL);
        }
        return layoutLeftToRight(view, x, 0, rowHeight, Gravity.CENTER_VERTICAL);
    }

    /**
     * Places the view in a row of the given height, centred vertically, ending at x and going
     * toward the row's start: leftwards, or rightwards when rtl. Returns the signed distance to
     * the next end position (negative unless rtl).
     */
    public static int layoutInRowDirectional(View view, int x, int rowHeight, boolean rtl) {
        if (isGone(view)) {
            return 0;
        }
        // The directions are swapped compared with layoutCenteredInRow: here rtl lays out left to
        // right, because x marks the row's end edge.
        if (rtl) {
            return layoutLeftToRight(view, x, 0, rowHeight, Gravity.CENTER_VERTICAL);
        }
        return -layoutRightToLeft(view, x, 0, rowHeight, Gravity.CENTER_VERTICAL);
    }
}
