package flipboard.gui.toc;

import android.view.View;

/**
 * Adds a draggable copy of tile to the front of layout, then clears the disappearing children of
 * wherever.
 */
final class DynamicGridLayout$TileDragger$1 implements Runnable {

    final DynamicGridLayout.TileDragger dragger;
    final DynamicGridLayout layout;
    final View tile;
    final DynamicGridLayout wherever;

    DynamicGridLayout$TileDragger$1(DynamicGridLayout.TileDragger dragger, DynamicGridLayout layout, View tile, DynamicGridLayout wherever)
    {
        super();
        this.dragger = dragger;
        this.layout = layout;
        this.tile = tile;
        this.wherever = wherever;
    }

    @Override
    public final void run()
    {
        // Index 0 puts the copy first in child order, before any reordering.
        layout.addView(((DynamicGridLayout.DynamicTile)tile).createDragCopy(true), 0);
        wherever.clearDisappearingChildren();
    }
}
