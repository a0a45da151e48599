package flipboard.gui.toc;

import android.view.View;

/**
 * Appends tile to layout. Through addView, this lands before any trailing MoreTile. Then it clears
 * the disappearing children of wherever.
 */
final class DynamicGridLayout$TileDragger$2 implements Runnable {

    final DynamicGridLayout.TileDragger dragger;
    final DynamicGridLayout layout;
    final View tile;
    final DynamicGridLayout wherever;

    DynamicGridLayout$TileDragger$2(DynamicGridLayout.TileDragger dragger, DynamicGridLayout layout, View tile, DynamicGridLayout wherever)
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
        layout.addView(tile);
        wherever.clearDisappearingChildren();
    }
}
