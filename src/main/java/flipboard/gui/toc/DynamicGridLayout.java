/*
 * Lays out tiles in a fixed grid of equal cells, rows by columns, and lets the user drag tiles
 * into a new order. DynamicGridLayout measures every child to one cell, places children row by row
 * in child order, and increments layoutPass after each full layout; getCellRect gives the same
 * cell geometry for an index. TileDragger works over a list of these pages inside a container.
 * beginDrag snapshots one page's children in position order, along with that page's offset in the
 * container. moveDragView moves the drag view and a placeholder, and reorders the snapshot when
 * the drag centre crosses another movable tile. The up event drops the tile into its cell and
 * writes the order back through setGridOrder; a drag rebuilds its snapshot whenever the page's
 * layoutPass no longer matches the generation it recorded.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flipboard.app.R;
import flipboard.app.flip.FlipContainer;
import flipboard.gui.toc.TocTileContainer.MoreTile;
import flipboard.service.FlipboardManager;
import flipboard.util.FlipboardUtils;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DynamicGridLayout extends FrameLayout {
    public static final FlipLog log = FlipLog.getLogger("test");

    public interface DynamicTile {
        View createDragCopy(boolean isDraggable);

        boolean isMovable();

        void setTileState(TileState state, boolean animated);
    }

    public interface OnOrderChangedListener {
        void onOrderChanged();
    }

    /**
     * Empty overhang used when setItemOverhang receives null, so itemOverhang is non-null after
     * any call to it.
     */
    private static final Rect defaultOverhang = new Rect();
    /**
     * When set, getCellRect shifts every index by two cells, and onLayout (on tablets) leaves the
     * first two cells of the top row empty.
     */
    boolean coverStoryPage;
    int cellHeight;
    int cellWidth;
    int columns;
    int horizontalGap;
    /**
     * Extra margins around a tile that its drawing may reach outside its bounds; used to widen the
     * redraw area and passed to the layout animations.
     */
    Rect itemOverhang;
    /**
     * Counts completed onLayout passes. TileDragger compares it with its own generation to detect
     * that children moved under an active drag.
     */
    int layoutPass;
    int rows;
    /**
     * Children positioned by the last completed layout. Only these are animated to their new cell,
     * while newly added children snap into place.
     */
    final Set<View> placedChildren;
    int verticalGap;

    public static final class TileDragger {
        View dragView;
        TileState dragState;
        /**
         * Value of the page's layoutPass when children was last snapshotted by beginDrag.
         */
        int generation;
        /**
         * Distance from the touch point to the dragged tile's top-left corner, set only when a new
         * drag begins, so the tile keeps its grab point under the finger.
         */
        int grabOffsetX;
        int grabOffsetY;
        /**
         * Summed left/top of the page and its ancestors up to container; it converts between page
         * coordinates and container coordinates.
         */
        int parentOffsetX;
        int parentOffsetY;
        /**
         * Snapshot of the page's children sorted row-major by position; its index i maps to
         * getCellRect(i).
         */
        List<View> children;
        /**
         * Touch position in page coordinates: raw coordinates minus parentOffsetX/Y.
         */
        int touchX;
        int touchY;
        int dragIndex;
        int dragHeight;
        int dragWidth;
        int pageIndex;
        ViewGroup container;
        /**
         * View in container that follows the finger; it is laid out in container coordinates,
         * unlike dragView.
         */
        View placeholderView;
        List<DynamicGridLayout> pages;

        TileDragger(ViewGroup container, List<DynamicGridLayout> pages, int pageIndex, TileState initialState) {
            this.container = container;
            this.pages = pages;
            this.pageIndex = pageIndex;
            // A null initial state falls back to normal.
            if (initialState == null) {
                initialState = TileState.normal;
            }
            this.dragState = initialState;
        }

        public final boolean isDragging() {
            return this.dragView != null;
        }

        /**
         * Always returns false. Down and move events only track the touch, plus the drag view if
         * one exists; up completes the drop.
         */
        public final boolean onTouchEvent(MotionEvent event) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    this.touchX = (int) event.getRawX();
                    this.touchY = (int) event.getRawY();
                    this.touchX -= this.parentOffsetX;
                    this.touchY -= this.parentOffsetY;
                    if (this.dragView != null) {
                        // A layout has run since the snapshot, so the child order and offsets are
                        // stale. They are rebuilt without resetting the grab offset before the
                        // move.
                        if (this.generation != this.pages.get(this.pageIndex).layoutPass) {
                            beginDrag(false);
                        }
                        moveDragView(this.touchX - this.grabOffsetX, this.touchY - this.grabOffsetY);
                        break;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (this.dragView != null) {
                        DynamicGridLayout layout = this.pages.get(this.pageIndex);
                        if (this.generation != layout.layoutPass) {
                            beginDrag(false);
                        }
                        // Drop target in page coordinates, for dragView. The copy offset by
                        // parentOffset is the same cell in container coordinates, for the
                        // placeholder.
                        Rect dropRect = layout.getCellRect(this.dragIndex, null);
                        Rect overlayRect = new Rect(dropRect);
                        overlayRect.offset(this.parentOffsetX, this.parentOffsetY);
                        if (this.placeholderView instanceof DynamicTile) {
                            ((DynamicTile) this.placeholderView).setTileState(TileState.editing, true);
                        }
                        this.dragView.layout(dropRect.left, dropRect.top, dropRect.right, dropRect.bottom);
                        ((DynamicTile) this.dragView).setTileState(TileState.editing, false);
                        this.dragState = TileState.editing;
                        // The placeholder animates into the cell. Only when that finishes does
                        // dragView become visible, and the placeholder is removed from container
                        // 30 later through a delayed post, so the visible tile is never missing in
                        // between.
                        FlipboardUtils.layoutWithAnimationCallback(this.placeholderView, overlayRect, DynamicGridLayout.getAnimationDuration(), layout.itemOverhang, new Runnable() {
                            @Override
                            public final void run() {
                                dragView.setVisibility(View.VISIBLE);
                                FlipboardManager.getInstance().postDelayed(30L, new Runnable() {
                                    @Override
                                    public final void run() {
                                        container.removeView(placeholderView);
                                    }
                                });
                            }
                        });
                        // Writes the reordered snapshot back as child order, so the next onLayout
                        // places tiles in the order the user dragged them.
                        layout.setGridOrder(this.children);
                        if (this.container instanceof OnOrderChangedListener) {
                            ((OnOrderChangedListener) this.container).onOrderChanged();
                            break;
                        }
                    }
                    break;
            }
            return false;
        }

        /**
         * Grows result by the placeholder's current bounds, widened by the page's overhang values.
         * Called before and after a move, it covers both the old and the new position.
         */
        private void unionDragBounds(Rect result) {
            View placeholder = this.placeholderView;
            Rect m = this.pages.get(this.pageIndex).itemOverhang;
            int movingLeft = placeholder.getLeft() - m.left;
            int movingTop = placeholder.getTop() - m.top;
            int movingRight = placeholder.getRight() + m.top;
            int movingBottom = placeholder.getBottom();
            // With the attrs constructor's overhang, left and top are extended by half the remove
            // drawable plus 30.
            result.union(movingLeft, movingTop, movingRight, m.bottom + movingBottom);
        }

        /**
         * x and y are the drag view's top-left in page coordinates. The placeholder gets the same
         * position shifted into container coordinates.
         */
        final void moveDragView(int x, int y) {
            DynamicGridLayout layout = this.pages.get(this.pageIndex);
            Rect dirty = new Rect();
            unionDragBounds(dirty);
            this.dragView.layout(x, y, this.dragWidth + x, this.dragHeight + y);
            this.placeholderView.layout(this.parentOffsetX + x, this.parentOffsetY + y, (this.parentOffsetX + x) + this.dragWidth, (this.parentOffsetY + y) + this.dragHeight);
            unionDragBounds(dirty);
            // Only the union of the old and new placeholder areas is redrawn, not the whole
            // container.
            this.container.invalidate(dirty);
            // The hit test uses the drag view's centre. For example, at x=100 with dragWidth 200
            // the centre x is 200.
            int x2 = x + (this.dragWidth / 2);
            int y2 = y + (this.dragHeight / 2);
            Rect rect = new Rect();
            int n = this.children.size();
            // Checks each cell with a DynamicTile, last to first. It stops at the first cell
            // containing the centre, whether or not a move happens, and nothing happens if the
            // target tile is not movable or is the drag slot itself.
            for (int i = n - 1; i >= 0; i--) {
                View child = this.children.get(i);
                if (child instanceof DynamicTile) {
                    layout.getCellRect(i, rect);
                    if (rect.contains(x2, y2)) {
                        int newPosition = i;
                        if (newPosition != this.dragIndex && ((DynamicTile) child).isMovable()) {
                            int minIndex = Math.min(newPosition, this.dragIndex);
                            DynamicGridLayout.log.info("move tile from %d to %d", Integer.valueOf(this.dragIndex), Integer.valueOf(newPosition));
                            // Remove before add keeps the list size unchanged. For example,
                            // dragging from index 1 to 4 removes index 1 and inserts at 4, so old
                            // entries 2 to 4 each shift back one cell.
                            if (this.children.remove(this.dragIndex) != this.dragView) {
                                DynamicGridLayout.log.info("target mismatch: index = %d", Integer.valueOf(this.dragIndex));
                            }
                            this.dragIndex = newPosition;
                            this.children.add(this.dragIndex, this.dragView);
                            // Only cells from the lower of the two indices upward can have
                            // changed, so only those views are animated to their new cell. The
                            // drag view is skipped because it follows the finger.
                            for (int cellIndex = this.children.size() - 1; cellIndex >= minIndex; cellIndex--) {
                                View updateView = this.children.get(cellIndex);
                                if (updateView != this.dragView) {
                                    FlipboardUtils.layoutWithAnimation(updateView, layout.getCellRect(cellIndex, null), DynamicGridLayout.getAnimationDuration(), layout.itemOverhang);
                                }
                            }
                            return;
                        }
                        return;
                    }
                }
            }
        }

        /**
         * Rebuilds the page snapshot and coordinate offsets for the page at pageIndex. newDrag
         * also captures the grab offset. A negative pageIndex leaves everything unchanged. The
         * page must be a descendant of container, because the offset walk climbs parents until it
         * reaches container.
         */
        final void beginDrag(boolean newDrag) {
            if (this.pageIndex < 0) {
                FlipLog.MAIN.warn("Trying to access page -1, skipping");
                return;
            }
            DynamicGridLayout layout = this.pages.get(this.pageIndex);
            int n = layout.getChildCount();
            // Turns touch back into container coordinates before the offsets are recomputed, then
            // into the new page coordinates below, so the touch point survives a change of offset.
            this.touchX += this.parentOffsetX;
            this.touchY += this.parentOffsetY;
            this.parentOffsetY = 0;
            this.parentOffsetX = 0;
            View parent = layout;
            while (parent != this.container) {
                this.parentOffsetX += parent.getLeft();
                this.parentOffsetY += parent.getTop();
                parent = (View) parent.getParent();
            }
            this.touchX -= this.parentOffsetX;
            this.touchY -= this.parentOffsetY;
            this.generation = layout.layoutPass;
            this.children = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                View child = layout.getChildAt(i);
                this.children.add(child);
                if (child == this.dragView) {
                    if (newDrag) {
                        this.grabOffsetX = this.touchX - child.getLeft();
                        this.grabOffsetY = this.touchY - child.getTop();
                    }
                    // Records dragView's index in child order. The list is sorted by position
                    // afterwards.
                    this.dragIndex = i;
                }
            }
            sortByPosition(this.children);
        }

        /**
         * Applies draggingState to dragView and otherState to every other DynamicTile on every
         * page, with animation.
         */
        final void updateTileStates(TileState draggingState, TileState otherState) {
            for (DynamicGridLayout layout : this.pages) {
                for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                    View child = layout.getChildAt(i);
                    if (child instanceof DynamicTile) {
                        DynamicTile tile = (DynamicTile) child;
                        if (child == this.dragView) {
                            tile.setTileState(draggingState, true);
                        } else {
                            tile.setTileState(otherState, true);
                        }
                    }
                }
            }
        }

        /**
         * Orders by top, then by left, giving row-major order. For example, tiles at (0,0),
         * (250,0) and (0,180) sort in that order.
         */
        final void sortByPosition(List<View> sortList) {
            Collections.sort(sortList, new Comparator<View>() {
                @Override
                public final int compare(View lhs, View rhs) {
                    int vDiff = lhs.getTop() - rhs.getTop();
                    return vDiff == 0 ? lhs.getLeft() - rhs.getLeft() : vDiff;
                }
            });
        }

        /**
         * Posted just after a long press has set up the drag: places the drag views at the touch
         * point and hit-tests there once, so the drag starts under the finger.
         */
        public final class PrepareDragRunnable implements Runnable {
            @Override
            public final void run() {
                new NudgeDragViewRunnable(TileDragger.this).run();
            }
        }

        /**
         * Posted after PrepareDragRunnable: switches to the dragging visuals for tile.
         */
        public final class StartDragRunnable implements Runnable {
            /**
             * Tile that becomes invisible while the placeholder stands in for it.
             */
            private final View tile;

            public StartDragRunnable(View tile) {
                this.tile = tile;
            }

            @Override
            public final void run() {
                new EnterDraggingRunnable(TileDragger.this, tile).run();
            }
        }

        /**
         * Adds a draggable copy of tile to the front of layout, then clears the disappearing children of
         * sourceLayout.
         */
        static final class AddDragCopyRunnable implements Runnable {

            /**
             * Dragger passed in at construction; run() itself works only on layout, tile and
             * sourceLayout.
             */
            final DynamicGridLayout.TileDragger dragger;
            final DynamicGridLayout layout;
            final View tile;
            final DynamicGridLayout sourceLayout;

            AddDragCopyRunnable(DynamicGridLayout.TileDragger dragger, DynamicGridLayout layout, View tile, DynamicGridLayout sourceLayout)
            {
                super();
                this.dragger = dragger;
                this.layout = layout;
                this.tile = tile;
                this.sourceLayout = sourceLayout;
            }

            @Override
            public final void run()
            {
                // Inserts at index 0. The addView override only adjusts an index equal to the
                // child count, so the copy becomes the first child and takes the first cell on the
                // next layout.
                layout.addView(((DynamicGridLayout.DynamicTile)tile).createDragCopy(true), 0);
                sourceLayout.clearDisappearingChildren();
            }
        }

        /**
         * Appends tile to layout. Through addView, this lands before any trailing MoreTile. Then it clears
         * the disappearing children of sourceLayout.
         */
        static final class AppendTileRunnable implements Runnable {

            final DynamicGridLayout.TileDragger dragger;
            final DynamicGridLayout layout;
            final View tile;
            final DynamicGridLayout sourceLayout;

            AppendTileRunnable(DynamicGridLayout.TileDragger dragger, DynamicGridLayout layout, View tile, DynamicGridLayout sourceLayout)
            {
                super();
                this.dragger = dragger;
                this.layout = layout;
                this.tile = tile;
                this.sourceLayout = sourceLayout;
            }

            @Override
            public final void run()
            {
                // ViewGroup.addView(View) calls addView(View, int) with -1, which goes through
                // this class's override.
                layout.addView(tile);
                sourceLayout.clearDisappearingChildren();
            }
        }

        /**
         * Moves the drag view to one pixel above and left of the position given by the current
         * touch and grab offset, running moveDragView's redraw and hit test there.
         */
        static final class NudgeDragViewRunnable implements Runnable {

            final DynamicGridLayout.TileDragger dragger;

            NudgeDragViewRunnable(DynamicGridLayout.TileDragger dragger)
            {
                super();
                this.dragger = dragger;
            }

            @Override
            public final void run()
            {
                dragger.moveDragView(dragger.touchX - dragger.grabOffsetX - 1, dragger.touchY - dragger.grabOffsetY - 1);
            }
        }

        /**
         * Shows the placeholder and hides tile, then sets the dragging state on dragView and the
         * placeholder and the editing state on every other tile.
         */
        static final class EnterDraggingRunnable implements Runnable {

            final DynamicGridLayout.TileDragger dragger;
            final View tile;

            EnterDraggingRunnable(DynamicGridLayout.TileDragger dragger, View tile)
            {
                super();
                this.dragger = dragger;
                this.tile = tile;
            }

            @Override
            public final void run()
            {
                dragger.placeholderView.setVisibility(View.VISIBLE);
                tile.setVisibility(View.INVISIBLE);
                dragger.updateTileStates(DynamicGridLayout.TileState.dragging, DynamicGridLayout.TileState.editing);
                if (dragger.placeholderView instanceof DynamicGridLayout.DynamicTile)
                {
                    ((DynamicGridLayout.DynamicTile)dragger.placeholderView).setTileState(DynamicGridLayout.TileState.dragging, true);
                }
                dragger.dragState = DynamicGridLayout.TileState.dragging;
            }
        }
    }

    public enum TileState {
        normal,
        editing,
        dragging
    }

    /**
     * Duration value shared by the drag animations. onLayout passes the same literal 350.
     */
    protected static int getAnimationDuration() {
        return 350;
    }

    {
        // Defaults of three rows by two columns with gaps of 5; setGridSize replaces the grid
        // size.
        this.rows = 3;
        this.columns = 2;
        this.horizontalGap = 5;
        this.verticalGap = 5;
        this.layoutPass = 0;
        this.placedChildren = new HashSet<>();
    }

    public DynamicGridLayout(Context context) {
        super(context);
        // Children may draw outside their bounds, which the overhang margins rely on.
        setClipChildren(false);
    }

    public DynamicGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipChildren(false);
        Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.remove, null);
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Left and top overhang are half the remove drawable plus 30, and right and bottom are 30.
        // For example, a 40-wide drawable gives a left overhang of 50.
        setItemOverhang(new Rect((w / 2) + 30, (h / 2) + 30, 30, 30));
    }

    /**
     * Both values must stay above zero, because onMeasure divides by them and getCellRect takes
     * index modulo columns.
     */
    public final void setGridSize(int rows, int columns) {
        this.rows = rows;
        this.columns = columns;
    }

    public void setIsCoverStoryPage(boolean isFirst) {
        this.coverStoryPage = isFirst;
    }

    public void setItemOverhang(Rect r) {
        if (r == null) {
            this.itemOverhang = defaultOverhang;
        } else {
            this.itemOverhang = r;
        }
    }

    /**
     * Bringing each tile to the front in list order leaves the child order equal to the list
     * order, with the last tile at the end.
     */
    public void setGridOrder(List<View> tiles) {
        for (View tile : tiles) {
            tile.bringToFront();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int i;
        int screenWidth = MeasureSpec.getSize(widthMeasureSpec);
        int screenHeight = MeasureSpec.getSize(heightMeasureSpec);
        // Horizontal gaps are subtracted as columns-1 and vertical ones as rows-1, matching the
        // gap count used in layout.
        this.cellWidth = ((((screenWidth - getPaddingLeft()) - getPaddingRight()) - (this.horizontalGap * (this.columns - 1))) / this.columns) - 0;
        // Integer division drops the remainder. For example, a width of 500 with padding 10 on
        // each side, 2 columns and gap 5 gives (500-20-5)/2 = 237.
        this.cellHeight = ((((screenHeight - getPaddingTop()) - getPaddingBottom()) - (this.verticalGap * (this.rows - 1))) / this.rows) - 0;
        int cellWidthSpec = MeasureSpec.makeMeasureSpec(this.cellWidth, MeasureSpec.EXACTLY);
        int cellHeightSpec = MeasureSpec.makeMeasureSpec(this.cellHeight, MeasureSpec.EXACTLY);
        // Every child is forced to exactly one cell, whatever it requests.
        for (i = getChildCount() - 1; i >= 0; i--) {
            getChildAt(i).measure(cellWidthSpec, cellHeightSpec);
        }
        // Takes the spec sizes as given, whatever their measure mode.
        setMeasuredDimension(screenWidth, screenHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() > 0) {
            int cellWidth = this.cellWidth;
            int cellHeight = this.cellHeight;
            int i = 0;
            int y = getPaddingTop();
            // The row loop has no bound; it ends only once every child is placed. When the count
            // fills whole rows, the exit happens at the first column of the next row.
            for (int row = 0; ; row++) {
                int x = getPaddingLeft();
                int column = 0;
                // on a cover story page the first two cells of the top row stay free
                if (this.coverStoryPage && row == 0 && FlipboardManager.getInstance().isTablet()) {
                    // Skips two cells. For example, a cell width of 237 and gap 5 start the first
                    // tile at paddingLeft + 484.
                    x += (this.horizontalGap + cellWidth) * 2;
                    column = 2;
                }
                for (; column < this.columns; column++) {
                    if (i < getChildCount()) {
                        View child = getChildAt(i);
                        i++;
                        // A child placed by the previous pass animates to its cell, but only if
                        // the flip check passes; otherwise it jumps there.
                        if (this.placedChildren.contains(child) && FlipContainer.isFlippableView(this)) {
                            FlipboardUtils.layoutWithAnimation(child, new Rect(x, y, x + cellWidth, y + cellHeight), 350, this.itemOverhang);
                        } else {
                            child.layout(x, y, x + cellWidth, y + cellHeight);
                        }
                        x += this.horizontalGap + cellWidth;
                    } else {
                        // Reached only after all children are placed, so a page with no children
                        // never increments layoutPass. Every child of this pass then counts as
                        // placed for the next pass.
                        this.layoutPass++;
                        this.placedChildren.clear();
                        for (i = getChildCount() - 1; i >= 0; i--) {
                            this.placedChildren.add(getChildAt(i));
                        }
                        return;
                    }
                }
                y += this.verticalGap + cellHeight;
            }
        }
    }

    final Rect getCellRect(int index, Rect outRect) {
        // Applies the same two-cell shift as onLayout's cover page case, so index counts tiles
        // rather than cells.
        if (this.coverStoryPage) {
            index += 2;
        }
        // Index 3 with 2 columns and no shift gives column 1, row 1. On a cover story page it
        // becomes 5, giving column 1, row 2.
        int x = index % this.columns;
        int y = index / this.columns;
        if (outRect == null) {
            outRect = new Rect();
        }
        outRect.left = getPaddingLeft() + ((this.cellWidth + this.horizontalGap) * x);
        outRect.top = getPaddingTop() + ((this.cellHeight + this.verticalGap) * y);
        outRect.right = outRect.left + this.cellWidth;
        outRect.bottom = outRect.top + this.cellHeight;
        return outRect;
    }

    @Override
    public void addView(View child, int index) {
        int n = getChildCount();
        // Negative means append, as with ViewGroup.addView(View).
        if (index < 0) {
            index = n;
        }
        // An append lands before a trailing MoreTile. For example, with 5 children where the last
        // is a MoreTile, the new view goes to index 4 and the MoreTile becomes index 5. An
        // explicit index in the middle is left as given.
        if (index == n && n > 0 && getChildAt(n - 1) instanceof MoreTile) {
            index--;
        }
        super.addView(child, index);
    }
}
