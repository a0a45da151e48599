/*
 * Shows a sidebar group as an optional header (title and description) above a grid of tiles.
 * setPagebox inflates one tile per group item and adds it as a child. onMeasure works out how many
 * columns and rows of the configured tile size fit, stretches the tiles to fill the space, hides
 * tiles that do not fit, and gives the header the height left over. onLayout places the header,
 * then the visible tiles row by row using the column count stored during measure. bind only stores
 * the item.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.model.SidebarGroup;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

public class PageboxGrid extends ViewGroup implements PageboxItemView {
    @BindView(R.id.pagebox_grid_description) FLTextView descriptionView;
    FeedItem item;
    @BindView(R.id.header) View header;
    @BindView(R.id.pagebox_grid_title) FLTextView titleTextView;
    /**
     * Set in onMeasure and read by onLayout to know when to wrap to a new row.
     */
    private int columns;
    private final int margin;
    private int tileHeight;
    /**
     * Target tile size, used only to decide the column and row counts; the measured tiles are
     * stretched to fill the space.
     */
    private final int tileWidth;
    /**
     * Mirrors the added tile children. setPagebox only appends, so calling it again adds more
     * tiles.
     */
    private List<View> tiles = new ArrayList<View>(10);

    public PageboxGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        tileWidth = getResources().getDimensionPixelSize(R.dimen.section_pagebox_grid_tile_width);
        tileHeight = getResources().getDimensionPixelSize(R.dimen.section_pagebox_grid_tile_height);
        margin = getResources().getDimensionPixelSize(R.dimen.section_pagebox_grid_margin);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public final View getActionView(int index) {
        return null;
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener listener) {

    }

    @Override
    public final boolean isActionActive(int topOffset) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    public void setPagebox(SidebarGroup group) {
        ScreenUtil.setTextOrHide(titleTextView, group.title);
        ScreenUtil.setTextOrHide(descriptionView, group.description);
        for (FeedItem sideItem : group.items) {
            // Each item is marked with the sidebar type pageboxGrid, and its tile is tagged with
            // the item.
            sideItem.setSidebarType("pageboxGrid");
            View gridTileView = View.inflate(getContext(), R.layout.item_pagebox_grid_tile, null);
            FLTextView tileTextView = (FLTextView) gridTileView.findViewById(R.id.title);
            FLMediaView mediaView = (FLMediaView) gridTileView.findViewById(R.id.image);
            tileTextView.setText(sideItem.getTitle());
            Image image = sideItem.getCoverImage();
            if (image != null && image.hasValidUrl()) {
                ImageManager.createBuilder(getContext())
                        .load(image)
                        .loadIntoMediaView(mediaView);
            }
            gridTileView.setTag(sideItem);
            // The sponsored marker is only ever switched on here, never hidden again.
            if (sideItem.getSponsored()) {
                gridTileView.findViewById(R.id.sponsoredView).setVisibility(VISIBLE);
            }
            tiles.add(gridTileView);
            addView(gridTileView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);

        int width = measuredWidth - getPaddingLeft() - getPaddingRight();
        int height = measuredHeight - getPaddingTop() - getPaddingBottom();
        int tilesHeight = height;
        int rows = 0;
        // The header is measured with unbounded height, and only when the title or description is
        // visible.
        if (titleTextView.getVisibility() == VISIBLE || descriptionView.getVisibility() == VISIBLE) {
            // Measure the header separately first.
            header.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            tilesHeight -= header.getMeasuredHeight();
        }

        // For example, a width of 700 with a tile width of 200 and a margin of 20 gives 700/220 =
        // 3 columns, and tiles that are (700-40)/3 = 220 wide. Likewise, a height of 500 with a
        // tile height of 150 gives 2 rows that are (500-20)/2 = 240 tall. Both counts are at least
        // 1.
        columns = Math.max(1, width / (tileWidth + margin));
        rows = Math.max(1, tilesHeight / (tileHeight + margin));

        // Measure children.
        int childWidth = (width - ((columns - 1) * margin)) / columns;
        int childHeight = (tilesHeight - ((rows - 1) * margin)) / rows;
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        // Tiles beyond columns times rows are set to GONE here during measure. For example, a 3 by
        // 2 grid with 8 tiles hides the last 2.
        int maxTiles = columns * rows;
        int tilesToShow = Math.min(maxTiles, tiles.size());
        for (int i = 0; i < tiles.size(); i++) {
            View child = tiles.get(i);
            if (i < tilesToShow) {
                child.setVisibility(View.VISIBLE);
                child.measure(childWidthSpec, childHeightSpec);
            } else {
                child.setVisibility(View.GONE);
            }
        }
        // The header is re-measured to exactly the height the tile rows leave. For example, 600
        // minus (2×240+20) gives 100, which also absorbs rounding from the integer division.
        if (header.getMeasuredHeight() > 0) {
            int actualHeight = rows * childHeight + (rows - 1) * margin;
            header.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height - actualHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // The header is placed only when it has a nonzero height, so an unmeasured header takes no
        // space.
        if (header.getMeasuredHeight() != 0) {
            header.layout(x, y, x + header.getMeasuredWidth(), y + header.getMeasuredHeight());
            y += header.getMeasuredHeight();
        }

        // Wrapping uses the tile index, which works because onMeasure leaves the visible tiles as
        // a prefix of the list.
        for (int i=0, size = tiles.size(); i<size; i++) {
            View child = tiles.get(i);
            if (child.getVisibility() != View.VISIBLE) {
                continue;
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());

            if ((i + 1) % columns == 0) {
                y += child.getMeasuredHeight() + margin;
                x = getPaddingLeft();
            } else {
                x += child.getMeasuredWidth() + margin;
            }
        }
    }
}
