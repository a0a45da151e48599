/*
 * Holds the table of tile gradient drawables and can't be instantiated.
 */
package flipboard.gui.toc;

import flipboard.app.R;

/**
 * Gradient backgrounds for tiles and previews that have no image, one for each placeholder color
 * of TocTileView and in the same order, so a tile's gradient index picks the gradient of its own
 * placeholder color.
 */
public final class TileGradient {

    /**
     * Index 0 is also the background CoverStoryTile shows before its image loads; valid indexes
     * run from 0 to 3.
     */
    public static final int[] gradientDrawableIds = {R.drawable.toc_tile_gradient_1, R.drawable.toc_tile_gradient_2,
            R.drawable.toc_tile_gradient_3, R.drawable.toc_tile_gradient_4};

    private TileGradient() {
    }
}
