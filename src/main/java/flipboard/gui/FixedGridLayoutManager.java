/*
 * A grid layout manager that sizes itself by measuring every item once through the recycler. Each
 * child is measured with unspecified specs, and its margins are added to its size. Summing the
 * first item of each row or column along one axis, and the first span of items along the other,
 * gives the grid's extent. An EXACTLY spec from the parent replaces the computed value on that
 * axis.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * {@link android.support.v7.widget.GridLayoutManager GridLayoutManager} that measures
 * its children itself and sizes the grid to them, unless an exact size is given.
 */
public class FixedGridLayoutManager extends GridLayoutManager {

    public FixedGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Scratch buffer reused across items, holding [0] width plus horizontal margins and [1] height
     * plus vertical margins; it keeps its last values, so a null view reuses the previous item's
     * size.
     */
    private int[] childSize = new int[2];

    @Override
    public final void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        final int widthMode = View.MeasureSpec.getMode(widthSpec);
        final int heightMode = View.MeasureSpec.getMode(heightSpec);
        final int widthSize = View.MeasureSpec.getSize(widthSpec);
        final int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        final int count = getItemCount();
        for (int i = 0; i < count; i++) {
            // UNSPECIFIED lets children report their natural size, though p.width and p.height
            // still decide through getChildMeasureSpec.
            final int wSpec = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            final int hSpec = View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED);
            final int[] childDimensions = childSize;
            // Each view is fetched and handed back to the recycler right after measuring, so no
            // child stays attached from this pass.
            View view = recycler.getViewForPosition(i);
            if (view != null) {
                RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                view.measure(ViewGroup.getChildMeasureSpec(wSpec, getPaddingLeft() + getPaddingRight(), p.width),
                        ViewGroup.getChildMeasureSpec(hSpec, getPaddingTop() + getPaddingBottom(), p.height));
                childDimensions[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                childDimensions[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                recycler.recycleView(view);
            }
            // horizontal orientation adds a column per span row, vertical adds a row
            if (this.getOrientation() == GridLayoutManager.HORIZONTAL) {
                // With vertical orientation, a span of 3 and seven 100x50 items, rows start at
                // items 0, 3 and 6, giving a height of 150, and items 0 to 2 give a width of 300.
                // With horizontal orientation, each column start adds width and the height is item
                // 0's height alone.
                if (i % getSpanCount() == 0) {
                    width += childSize[0];
                }
                if (i == 0) {
                    height = childSize[1];
                }
            } else {
                if (i % getSpanCount() == 0) {
                    height += childSize[1];
                }
                if (i < getSpanCount()) {
                    width += childSize[0];
                }
            }
        }
        // an exact size overrides the measured one
        switch (widthMode) {
            // EXACTLY falls through into the empty cases, while AT_MOST and UNSPECIFIED keep the
            // computed size even when it exceeds an AT_MOST limit.
            case View.MeasureSpec.EXACTLY:
                width = widthSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:
        }

        switch (heightMode) {
            case View.MeasureSpec.EXACTLY:
                height = heightSize;
            case View.MeasureSpec.AT_MOST:
            case View.MeasureSpec.UNSPECIFIED:

        }

        // With zero items both sides stay 0 unless the parent gives an exact spec.
        setMeasuredDimension(width, height);
    }
}
