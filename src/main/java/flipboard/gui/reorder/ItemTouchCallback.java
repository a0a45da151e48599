/*
 * Sets up ItemTouchHelper for drag-to-reorder with swiping turned off. The drag directions are
 * fixed at construction from the layout manager: all four for a grid, otherwise up and down or
 * left and right according to its orientation. The adapter's canDropOn decides which holders can
 * be dragged and which can take a drop. Every accepted step is reported through onItemSwapped,
 * while the first source and the last target of a drag are remembered and reported once through
 * onItemMoved when clearView ends the drag.
 */
package flipboard.gui.reorder;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import java.util.List;

public final class ItemTouchCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {
    public interface ItemTouchAdapter {
        boolean canDropOn(RecyclerView.ViewHolder target);

        void onItemSwapped(RecyclerView.ViewHolder from, RecyclerView.ViewHolder to);

        void onItemMoved(int fromPosition, RecyclerView.ViewHolder fromViewHolder, int toPosition, RecyclerView.ViewHolder toViewHolder);
    }

    private final ItemTouchAdapter listener;
    private final boolean longPressDragEnabled;
    private final int dragFlags;
    /**
     * Each flag set allows dragging only, with no swipe directions.
     */
    private static final int verticalDragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    private static final int horizontalDragFlags = makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    private static final int gridDragFlags = makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
    private final Rect hitRect = new Rect();

    private int fromPosition = -1;
    private int toPosition = -1;
    private RecyclerView.ViewHolder fromHolder;
    private RecyclerView.ViewHolder toHolder;

    public ItemTouchCallback(ItemTouchAdapter listener, LinearLayoutManager layoutManager, boolean longPressDragEnabled) {
        this.listener = listener;
        // GridLayoutManager is a subclass of LinearLayoutManager, so it must be checked first, or
        // a grid would be limited to one axis.
        this.dragFlags = (layoutManager instanceof GridLayoutManager) ? gridDragFlags :
                (layoutManager.getOrientation() == LinearLayoutManager.VERTICAL ? verticalDragFlags : horizontalDragFlags);
        this.longPressDragEnabled = longPressDragEnabled;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder selected, List<RecyclerView.ViewHolder> dropTargets, int curX, int curY) {
        // The dragged item's rectangle is its current top-left corner plus its own width and
        // height.
        int right = curX + selected.itemView.getWidth();
        int bottom = curY + selected.itemView.getHeight();
        int winner = -1;
        RecyclerView.ViewHolder dropTarget = null;
        // Pick the target that overlaps the dragged item the most
        for (RecyclerView.ViewHolder target : dropTargets) {
            // intersect shrinks hitRect to the overlap, so the rectangle is reset for each
            // candidate.
            hitRect.set(curX, curY, right, bottom);
            View targetView = target.itemView;
            if (hitRect.intersect(targetView.getLeft(), targetView.getTop(), targetView.getRight(), targetView.getBottom())) {
                // A 100x50 item overlapping one target by 40x50 and another by 60x50 gives areas
                // 2000 and 3000, so the second wins; on a tie the earlier target is kept.
                int overlap = hitRect.width() * hitRect.height();
                if (overlap > winner) {
                    winner = overlap;
                    dropTarget = target;
                }
            }
        }
        // Null when no target overlaps the dragged item.
        return dropTarget;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Holders the adapter rejects get no flags and cannot be dragged at all.
        return listener.canDropOn(viewHolder) ? dragFlags : 0;
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder viewHolder) {
        return listener.canDropOn(viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder fromViewHolder, RecyclerView.ViewHolder toViewHolder) {
        boolean result = listener.canDropOn(toViewHolder);
        if (result) {
            // Remember where the drag started so the whole move is reported once it ends
            if (fromPosition == -1) {
                // The source is recorded only on the first accepted step of a drag; later steps
                // only move the target.
                fromPosition = fromViewHolder.getAdapterPosition();
                fromHolder = fromViewHolder;
            }
            toPosition = toViewHolder.getAdapterPosition();
            toHolder = toViewHolder;
            listener.onItemSwapped(fromViewHolder, toViewHolder);
        }
        return result;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Both positions are set only after at least one accepted move, so a drag that never moved
        // reports nothing.
        if (fromPosition != -1 && toPosition != -1) {
            listener.onItemMoved(fromPosition, fromHolder, toPosition, toHolder);
        }
        // Reset so the next drag starts a new record.
        fromPosition = -1;
        toPosition = -1;
        fromHolder = null;
        toHolder = null;
    }
}
