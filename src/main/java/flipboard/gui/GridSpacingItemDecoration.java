package flipboard.gui;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import flipboard.toolbox.ScreenUtil;

/**
 * Adds horizontal and vertical spacing between consecutive rows and columns of a grid.
 */
public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spacing;
    private int topSpacing;
    private int spanCount = 3;

    public GridSpacingItemDecoration(Context context) {
        this(context, (byte) 0);
    }

    private GridSpacingItemDecoration(Context context, byte ignored) {
        // Overrides the field initializer; this decoration always uses two spans.
        this.spanCount = 2;
        this.spacing = ScreenUtil.dpToPx(context, 2.0F);
        this.topSpacing = this.spacing;
    }

    @Override
    public final void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        final GridLayoutManager layoutManager = (GridLayoutManager) parent.getLayoutManager();

        if (layoutManager != null) {
            final boolean isRtl = parent.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
            final int positionCol = layoutManager.getSpanSizeLookup().getSpanIndex(position, this.spanCount);
            final int positionRow = layoutManager.getSpanSizeLookup().getSpanGroupIndex(position, this.spanCount);

            // Set space on the left (right in case of rtl)
            final int left = positionCol % spanCount * spacing / spanCount;
            if (isRtl) {
                outRect.right = left;
            } else {
                outRect.left = left;
            }

            // Set space on the right (left in case of rtl)
            final int right = spacing - (positionCol % spanCount + 1) * spacing / spanCount;
            if (isRtl) {
                outRect.left = right;
            } else {
                outRect.right = right;
            }

            // Set space on the top for all items except for the first row items
            if (position > positionCol) {
                outRect.top = topSpacing;
            }
        }
    }
}
