/*
 * Is a base for view groups whose subclasses measure and place their children with static helpers.
 * Every child gets margin layout params. The generateLayoutParams overrides build them, and
 * checkLayoutParams rejecting other kinds makes the framework convert them when a child is added.
 * Each layout helper places one child against a given edge and returns the outer size it took, so
 * a subclass can add the result to a running offset for the next child. Missing or GONE views take
 * 0 and are never laid out.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A view group that measures and lays out its children by hand. Its children carry
 * {@link ViewGroup.MarginLayoutParams} (as measureChildWithMargins needs), and the helpers take
 * their margins into account, and treat a missing or GONE child as
 * taking no space, so callers can chain offsets without checks.
 */
public abstract class BaseViewGroup extends ViewGroup {

    public BaseViewGroup(Context context) {
        super(context);
    }

    public BaseViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public BaseViewGroup(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // This reads the layout_margin attributes from XML along with the width and height.
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Copying keeps the margins when the params already carry them. Other params keep only
        // their width and height and get zero margins.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false here makes addView convert the child's params through
        // generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }

    /**
     * Measures the child against the given specs less its own margins; unlike
     * measureChildWithMargins, this group's padding is not taken off.
     */
    public void measureChildNoPadding(View child, int widthMeasureSpec, int heightMeasureSpec) {
        // A skipped child keeps whatever measurement it had before.
        if (isGone(child)) {
            return;
        }
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        // A child without params is measured as wrap content.
        int width = lp != null ? lp.width : ViewGroup.LayoutParams.WRAP_CONTENT;
        int height = lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT;
        // getChildMeasureSpec subtracts the margins from the parent's size. For example, an
        // EXACTLY 500 spec with margins of 10 and 20 and MATCH_PARENT gives EXACTLY 470.
        int childWidthSpec = getChildMeasureSpec(widthMeasureSpec, leftMargin(child) + rightMargin(child), width);
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, topMargin(child) + bottomMargin(child), height);
        child.measure(childWidthSpec, childHeightSpec);
    }

    /**
     * Measured width plus horizontal margins; 0 for a missing or GONE view.
     */
    public static int getOuterWidth(View view) {
        if (isGone(view)) {
            return 0;
        }
        return getMeasuredWidthWithMargins(view);
    }

    /**
     * Measured height plus vertical margins; 0 for a missing or GONE view.
     */
    public static int getOuterHeight(View view) {
        if (isGone(view)) {
            return 0;
        }
        return getMeasuredHeightWithMargins(view);
    }

    /**
     * Measured width plus horizontal margins, whatever the view's visibility.
     */
    public static int getMeasuredWidthWithMargins(View view) {
        // A view whose params carry no margins counts as having zero margins.
        return view.getMeasuredWidth() + leftMargin(view) + rightMargin(view);
    }

    /**
     * Measured height plus vertical margins, whatever the view's visibility.
     */
    public static int getMeasuredHeightWithMargins(View view) {
        return view.getMeasuredHeight() + topMargin(view) + bottomMargin(view);
    }

    /**
     * Places the view with its top margin below top, horizontally between left and right by
     * gravity. Returns the outer height used.
     */
    public static int layoutTopToBottom(View view, int top, int left, int right, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        int childLeft = horizontalPosition(view, left, right, gravity);
        // For example, a top of 100 with a top margin of 8 puts the view at 108. With a measured
        // height of 40 and a bottom margin of 4, the method returns 52, so the next view starts at
        // 152.
        int childTop = top + topMargin(view);
        view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
        return getOuterHeight(view);
    }

    /**
     * Places the view with its bottom margin above bottom, horizontally between left and right by
     * gravity. Returns the outer height used.
     */
    public static int layoutBottomToTop(View view, int bottom, int left, int right, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        int childLeft = horizontalPosition(view, left, right, gravity);
        // The caller subtracts the returned height from bottom to stack the next view above this
        // one.
        int childBottom = bottom - bottomMargin(view);
        view.layout(childLeft, childBottom - view.getMeasuredHeight(), childLeft + view.getMeasuredWidth(), childBottom);
        return getOuterHeight(view);
    }

    /**
     * Places the view with its left margin right of left, vertically between top and bottom by
     * gravity. Returns the outer width used.
     */
    public static int layoutLeftToRight(View view, int left, int top, int bottom, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        // The caller adds the returned width to left to place the next view to the right.
        int childLeft = left + leftMargin(view);
        int childTop = verticalPosition(view, top, bottom, gravity);
        view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
        return getOuterWidth(view);
    }

    /**
     * Places the view with its right margin left of right, vertically between top and bottom by
     * gravity. Returns the outer width used.
     */
    public static int layoutRightToLeft(View view, int right, int top, int bottom, int gravity) {
        if (isGone(view)) {
            return 0;
        }
        // The caller subtracts the returned width from right to place the next view to the left.
        int childRight = right - rightMargin(view);
        int childTop = verticalPosition(view, top, bottom, gravity);
        view.layout(childRight - view.getMeasuredWidth(), childTop, childRight, childTop + view.getMeasuredHeight());
        return getOuterWidth(view);
    }

    /**
     * Centres the view, margins included, in the given box.
     */
    public static void layoutCentered(View view, int left, int top, int right, int bottom) {
        if (isGone(view)) {
            return;
        }
        // Centring uses the outer size, so uneven margins shift the view. In a box from 0 to 100,
        // a view 40 wide with a left margin of 10 and a right margin of 0 starts at (100 - 50) / 2
        // + 10 = 35.
        int childLeft = horizontalPosition(view, left, right, Gravity.CENTER_HORIZONTAL);
        int childTop = verticalPosition(view, top, bottom, Gravity.CENTER_VERTICAL);
        view.layout(childLeft, childTop, childLeft + view.getMeasuredWidth(), childTop + view.getMeasuredHeight());
    }

    /**
     * Null counts as gone, so callers can pass optional children directly.
     */
    static boolean isGone(View view) {
        return view == null || view.getVisibility() == View.GONE;
    }

    static int horizontalPosition(View view, int left, int right, int gravity) {
        // START and END are first resolved against the child's layout direction, so START on a
        // right-to-left child puts it at the right.
        int absoluteGravity = Gravity.getAbsoluteGravity(gravity, view.getLayoutDirection());
        // Any horizontal gravity other than RIGHT or CENTER_HORIZONTAL, including none, puts the
        // view at the left.
        switch (absoluteGravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.RIGHT:
                return right - rightMargin(view) - view.getMeasuredWidth();
            case Gravity.CENTER_HORIZONTAL:
                // Integer division drops the odd pixel, so the view leans one pixel to the left
                // when the spare space is odd.
                return left + (right - left - getOuterWidth(view)) / 2 + leftMargin(view);
            default:
                return left + leftMargin(view);
        }
    }

    static int verticalPosition(View view, int top, int bottom, int gravity) {
        // Vertical gravity does not depend on layout direction. TOP, no gravity, or anything else
        // puts the view at the top.
        switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.BOTTOM:
                return bottom - bottomMargin(view) - view.getMeasuredHeight();
            case Gravity.CENTER_VERTICAL:
                return top + (bottom - top - getOuterHeight(view)) / 2 + topMargin(view);
            default:
                return top + topMargin(view);
        }
    }

    static int leftMargin(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // These margin readers call getLayoutParams on the view itself, so the callers that may
        // receive null check isGone first.
        return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).leftMargin : 0;
    }

    static int rightMargin(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).rightMargin : 0;
    }

    static int topMargin(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).topMargin : 0;
    }

    static int bottomMargin(View view) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        return lp instanceof MarginLayoutParams ? ((MarginLayoutParams) lp).bottomMargin : 0;
    }
}
