/*
 * Shows up to maxTiles magazine tiles in a three-column grid of equal tiles at a 0.8
 * width-to-height ratio, each opening its magazine on tap. setMagazines rebuilds the children from
 * a list. onMeasure sizes every child exactly from the width, and onLayout places them row by row
 * with the spacing it computed.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import flipboard.app.R;
import flipboard.model.Magazine;
import flipboard.service.ConfigAccess;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.util.List;

/**
 * A view showing static magazine tiles in a three-column grid.
 * Doesn't react to model changes.
 */
public class StaticMagazineGrid extends flipboard.gui.MarginViewGroup {
    /**
     * Set to 2dp in each measure pass and read by onLayout for the gaps.
     */
    private int spacing;
    /**
     * Twelve tiles by default, which is four rows; setMaxRows replaces it.
     */
    private int maxTiles = 12;

    public StaticMagazineGrid(Context context) {
        super(context);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StaticMagazineGrid(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childCount = getChildCount();

        spacing = ScreenUtil.dpToPx(getContext(), 2.0F);

        int columns = 3;
        float aspect = .8f;

        // Two gaps between three columns: a width of 300 with spacing 4 gives 292, tiles 97 wide
        // and (int)(97/0.8) = 121 tall.
        int contentWidth = width - 2 * spacing;
        int imageWidth = contentWidth / columns;
        int imageHeight = (int) (imageWidth / aspect);
        for (int i = 0; i < childCount; i++) {
            getChildAt(i).measure(
                    MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeight, MeasureSpec.EXACTLY));
        }
        // Rounds up: 7 children give 3 rows, so the height is 3*121 + 2*4 = 371.
        int rows = (childCount + columns - 1) / columns;
        setMeasuredDimension(width, rows * imageHeight + (rows - 1) * spacing);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int xOffset = getPaddingLeft();
        int yOffset = getPaddingTop();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            int width = child.getMeasuredWidth();
            int height = child.getMeasuredHeight();
            // Column is i % 3 and row is i / 3: child 4 sits in column 1, row 1.
            int leftOffset = xOffset + (i % 3) * (width + spacing);
            int topOffset = yOffset + (i / 3) * (height + spacing);
            child.layout(leftOffset, topOffset, leftOffset + width, topOffset + height);
        }
    }

    public void setMagazines(List<Magazine> magazines) {
        removeAllViews();
        int magazineCount = magazines.size();
        // Only the first maxTiles magazines get tiles; the rest of the list is ignored.
        int itemCount = Math.min(maxTiles, magazineCount);
        for (int i = 0; i < itemCount; i++) {
            final Magazine magazine = magazines.get(i);
            OnClickListener navigate = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.openMagazine(getContext(), magazine, "social_card");
                }
            };

            View tile = new MagazineTileView(getContext());
            addView(tile);
            FLMediaView imageView = (FLMediaView) tile.findViewById(R.id.magazine_tile_image);
            String imageURL;
            // A magazine without an image uses the default image URL from the config setting.
            if (magazine.image == null) {
                imageURL = ConfigAccess.getConfigSetting().DefaultMagazineImageURLString;
            } else {
                imageURL = magazine.image.getBestFitUrl(imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
            }
            ImageManager.createBuilder(getContext()).load(imageURL).loadIntoMediaView(imageView);

            FLTextView titleView = (FLTextView) tile.findViewById(R.id.magazine_tile_title);
            titleView.setText(magazine.title);

            tile.setTag(magazine);
            tile.setOnClickListener(navigate);
        }
    }

    public void setMaxRows(int maxRows) {
        // Two rows give 6 tiles; the new limit applies on the next setMagazines call, since
        // existing tiles are not rebuilt.
        maxTiles = maxRows * 3;
    }
}
