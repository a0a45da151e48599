package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link BaseViewGroup} whose children carry {@link ViewGroup.MarginLayoutParams}, so the
 * margins set in layouts are honoured by the measure and layout helpers.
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

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    /**
     * Places the view in a row of the given height, centred vertically, starting at x and going
     * toward the row's end: rightwards, or leftwards when rtl. Returns the signed distance to the
     * next start position (negative when rtl).
     */
    public static int layoutCenteredInRow(View view, int x, int rowHeight, boolean rtl) {
        if (isGone(view)) {
            return 0;
        }
        if (rtl) {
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
        if (rtl) {
            return layoutLeftToRight(view, x, 0, rowHeight, Gravity.CENTER_VERTICAL);
        }
        return -layoutRightToLeft(view, x, 0, rowHeight, Gravity.CENTER_VERTICAL);
    }
}
