package flipboard.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ItemSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int leadingCount;
    private final int topOffset;

    public ItemSpacingDecoration(int leadingCount, int topOffset) {
        this.leadingCount = leadingCount;
        this.topOffset = topOffset;
    }

    /**
     * Only children for which parent.getChildAdapterPosition(view) is below leadingCount get topOffset above them.
     * All other sides stay zero.
     */
    @Override public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean top = parent.getChildAdapterPosition(view) < leadingCount;
        outRect.set(0, top ? topOffset : 0, 0, 0);
    }
}
