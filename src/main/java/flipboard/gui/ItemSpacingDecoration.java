package flipboard.gui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class ItemSpacingDecoration extends RecyclerView.g {
    private final int leadingCount;
    private final int topOffset;

    public ItemSpacingDecoration(int leadingCount, int topOffset) {
        this.leadingCount = leadingCount;
        this.topOffset = topOffset;
    }

    /**
     * Only children for which RecyclerView.d(view) is below leadingCount get topOffset above them.
     * All other sides stay zero.
     */
    @Override public final void a(Rect outRect, View view, RecyclerView parent) {
        boolean top = RecyclerView.d(view) < leadingCount;
        outRect.set(0, top ? topOffset : 0, 0, 0);
    }
}
