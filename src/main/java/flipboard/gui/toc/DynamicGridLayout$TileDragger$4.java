package flipboard.gui.toc;

import android.view.View;

/**
 * Switches to the dragging visuals: the placeholder is shown and the original tile is hidden.
 */
final class DynamicGridLayout$TileDragger$4 implements Runnable {

    final DynamicGridLayout.TileDragger dragger;
    final View tile;

    DynamicGridLayout$TileDragger$4(DynamicGridLayout.TileDragger dragger, View tile)
    {
        super();
        this.dragger = dragger;
        this.tile = tile;
    }

    @Override
    public final void run()
    {
        dragger.placeholderView.setVisibility(View.VISIBLE);
        // 4 is INVISIBLE, which keeps the tile's cell occupied while it is hidden, and 0 above is
        // VISIBLE.
        tile.setVisibility(View.INVISIBLE);
        // The dragged tile goes to dragging and all others on every page go to editing.
        dragger.updateTileStates(DynamicGridLayout.TileState.dragging, DynamicGridLayout.TileState.editing);
        if (dragger.placeholderView instanceof DynamicGridLayout.DynamicTile)
        {
            ((DynamicGridLayout.DynamicTile)dragger.placeholderView).setTileState(DynamicGridLayout.TileState.dragging, true);
        }
        dragger.dragState = DynamicGridLayout.TileState.dragging;
    }
}
