/*
 * Lays out category tiles in a fixed grid whose shape depends on the screen. The constructor
 * chooses the rows and columns and builds a greyed-out, faded filter. onMeasure gives every child
 * the same exact cell size after subtracting the margins. onLayout then fills the cells row by
 * row, centred in the bounds. The static updateTile switches a tile's overlay, text colour and
 * background image between selected and unselected looks.
 */
package flipboard.gui.firstrun;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FirstRunSection;

public class SelectCategoriesGrid extends ViewGroup {

    public boolean compact;
    /**
     * Static and rebuilt by every constructor: saturation 0 makes it grey, and the alpha scale of
     * 0.4 leaves 40% opacity.
     */
    private static ColorMatrixColorFilter dimFilter;
    private int columnCount;
    private int rowCount;
    private int tileMargin;

    public SelectCategoriesGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        ColorMatrix dimmerMatrix = new ColorMatrix();
        dimmerMatrix.setScale(1, 1, 1, .4f);
        cm.postConcat(dimmerMatrix);
        dimFilter = new ColorMatrixColorFilter(cm);
        compact = false;
        // Screens under 600dp get 6x3 and compact mode, larger landscape screens 3x6, and the rest
        // 5x4 (18, 18 or 20 cells).
        if (context.getResources().getConfiguration().smallestScreenWidthDp < 600) {
            rowCount = 6;
            columnCount = 3;
            compact = true;
        } else if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rowCount = 3;
            columnCount = 6;
        } else {
            rowCount = 5;
            columnCount = 4;
        }
    }

    public static void updateTile(Context context, View tile, FLStaticTextView tileText, FirstRunSection section, boolean selected) {
        final ImageView overlayImageView = (ImageView) tile.findViewById(R.id.first_run_tile_overlay);
        if (selected) {
            overlayImageView.setImageResource(R.drawable.cat_checkmark);
            tileText.setTextColor(ContextCompat.getColor(context, R.color.text_white));
        } else {
            overlayImageView.setImageDrawable(null);
            tileText.setTextColor(ContextCompat.getColor(context, R.color.black));
        }
        ImageView backgroundView = ((ImageView) tile.findViewById(R.id.first_run_tile_image));

        // Turns the image name into a drawable resource name by swapping hyphens for underscores
        // and dropping the last four characters. E.g. "news-tech.png" becomes "news_tech". The
        // swap keeps the length, so the cut still matches the original.
        String imageName = section.selectedImageName != null ? section.selectedImageName.replaceAll("-", "_").substring(0, section.selectedImageName.length() - 4) : null;
        // Without a selected image name, the background and gradient are left untouched.
        if (imageName != null) {
            View gradient = tile.findViewById(R.id.tile_gradient);
            if (selected) {
                backgroundView.setColorFilter(null);
                gradient.setBackgroundResource(R.drawable.gradient_top_half);
            } else {
                backgroundView.setColorFilter(dimFilter);
                gradient.setBackgroundResource(R.drawable.gradient_top_half_white);
            }
            // Resolves the drawable by name at runtime, so the resource must exist under exactly
            // that derived name.
            int imageId = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
            backgroundView.setImageResource(imageId);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        tileMargin = getResources().getDimensionPixelSize(R.dimen.category_chooser_tile_margin);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();

        // Cells split the space left after the gaps. E.g. a width of 1000, 4 columns and a margin
        // of 8 give (1000-24)/4 = 244 px per tile.
        widthMeasureSpec = MeasureSpec.makeMeasureSpec((width - (columnCount - 1) * tileMargin) / columnCount, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec((height - (rowCount - 1) * tileMargin) / rowCount, MeasureSpec.EXACTLY);
        for (int i = 0; i < count; i++) {
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void onLayout(boolean sizeChanged, int l, int t, int r, int b) {
        int childCount = getChildCount();

        // Uses the first child's size for every tile, since all are measured alike. Rounding
        // leftovers are split into equal side margins to centre the grid.
        int xOffset = (r - l - columnCount * getChildAt(0).getMeasuredWidth() - (columnCount - 1) * tileMargin) / 2;
        int yOffset = (b - t - rowCount * getChildAt(0).getMeasuredHeight() - (rowCount - 1) * tileMargin) / 2;

        for (int i = 0; i < childCount; i++) {
            // Children fill the grid in order, row by row; a child past rows*columns lands below
            // the last row.
            int column = i % columnCount;
            int row = i / columnCount;

            int left = xOffset + column * (getChildAt(i).getMeasuredWidth() + tileMargin);
            int top = yOffset + row * (getChildAt(i).getMeasuredHeight() + tileMargin);
            int right = left + getChildAt(i).getMeasuredWidth();
            int bottom = top + getChildAt(i).getMeasuredHeight();

            getChildAt(i).layout(left, top, right, bottom);
        }
    }

}
