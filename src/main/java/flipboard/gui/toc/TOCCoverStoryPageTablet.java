/*
 * Lays out a tablet table-of-contents page: a cover-story tile over the top-left of a grid of
 * section tiles, with a side panel in landscape or a top band in portrait holding the account and
 * flipboard views, a toolbar at the bottom and a handle plus search box at the top right.
 * onFinishInflate binds the child views and sizes the grid for the orientation read at inflate
 * time. setSections builds the cover-story tile from the first section, subscribes to its items to
 * fill a short attribution line, and passes the remaining sections to the superclass. onMeasure
 * stores the panel and band sizes in fields that onLayout then reads. Section previews are placed
 * around their anchors and kept inside the grid.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.AttributionTextBuilder;
import flipboard.model.FeedItem;
import flipboard.samsung.spen.TOCSectionPreview;
import flipboard.service.Section;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ScreenUtil;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TOCCoverStoryPageTablet extends TOCPage {

    private RelativeLayout coverStoryContainer;
    private CoverStoryTile coverStoryView;

    /**
     * Both are set in onMeasure and read in onLayout; in portrait sidePanelWidth is simply the
     * full width.
     */
    private int sidePanelWidth;
    private int topBandHeight;

    /**
     * These defaults of 3 are replaced from integer resources in onFinishInflate before any
     * measuring.
     */
    int bigDimension = 3;
    int smallDimension = 3;

    FLStaticTextView provenanceView;
    /**
     * Kept as a field so the UI-thread Runnable in setProvenance can read the final text.
     */
    String provenanceText;

    private View toolbarView;
    private View flipboardView;
    private View accountView;
    private View handleView2;

    /**
     * Read once at inflate time; onMeasure and onLayout both branch on this value.
     */
    private boolean isLandscape;

    public TOCCoverStoryPageTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        coverStoryContainer = (RelativeLayout) findViewById(R.id.coverStoryContainer);
        tileGrid = (DynamicGridLayout) findViewById(R.id.tilesContainer);

        bigDimension = getResources().getInteger(R.integer.toc_cover_tablet_big_dimension);
        smallDimension = getResources().getInteger(R.integer.toc_cover_tablet_small_dimension);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape swaps the two sizes, which matches onMeasure, where landscape splits
            // height into smallDimension rows and width into bigDimension columns.
            tileGrid.setGridSize(smallDimension, bigDimension);
        } else {
            tileGrid.setGridSize(bigDimension, smallDimension);
        }
        tileGrid.setIsCoverStoryPage(true);

        toolbarView = findViewById(R.id.toolbar);
        handleView2 = findViewById(R.id.handle);
        searchBox = (TOCSearchBoxContainer) findViewById(R.id.toc_search_box);
        searchBox.setClipChildren(false);
        searchBox.setClipToPadding(false);
        // With clipping off, children such as the search box may draw outside their bounds.
        setClipChildren(false);
        setClipToPadding(false);
        searchBox.setOnClickListener(new SearchClickListener());
        accountView = findViewById(R.id.toc_page_account);
        flipboardView = findViewById(R.id.toc_page_flipboard);
        super.onFinishInflate();
    }

    @Override
    final void setSections(List<Section> allSections, Map<Section, TocTileContainer> sectionMap) {
        // allSections must be non-empty and start with the cover-stories section; an empty list
        // fails on get(0), and any other first section throws.
        Section section = allSections.get(0);
        if (!section.isCoverStories()) {
            throw new RuntimeException("Not cover stories: " + section);
        }
        // The tile and its item subscription are created only on the first call; later calls reuse
        // the existing tile.
        if (coverStoryView == null) {
            //Cover Stories Page
            coverStoryView = new CoverStoryTile(getContext(), section);
            coverStoryView.setSPenHoverListener(this);
            section.loadItems().subscribe(new Action1() {
                @Override
                public void call(Object o) {
                    onFeedItemsLoaded((List<FeedItem>) o);
                }
            });
            coverStoryContainer.addView(coverStoryView);
        }
        // For a one-element list this sublist is empty, so the superclass gets no tile sections.
        List<Section> allTileSections = allSections.subList(1, allSections.size());
        super.setSections(allTileSections, sectionMap);
        // After the superclass handles the tile sections, the cover section goes back in at index
        // 0, so the inherited list starts with it, as allSections did.
        sections.add(0, section);
    }

    protected final void onFeedItemsLoaded(List<FeedItem> items) {
        // An empty item list leaves the provenance text unchanged.
        if (!items.isEmpty()) {
            setProvenance(items);
        }
    }

    private void setProvenance(List<FeedItem> items) {
        AttributionTextBuilder attributionTextBuilder = new AttributionTextBuilder(getContext());
        // The provenance view comes from the cover-story tile on first use; if the tile has none,
        // the method returns without setting text.
        if (provenanceView == null) {
            FLStaticTextView coverStoryProvenanceView = coverStoryView.getCoverStoryProvenanceView();
            if (coverStoryProvenanceView != null) {
                setCoverStoryProvenanceView(coverStoryProvenanceView);
            }
        }

        if (provenanceView == null || items == null) {
            return;
        }

        provenanceView.getMeasuredWidth();
        provenanceView.getPaddingLeft();
        provenanceView.getPaddingRight();
        provenanceView.getMaxLines();
        provenanceView.getPaint();

        // Collects first-section titles in item order, skipping muted items, null titles and
        // duplicates.
        List<String> attributions = new ArrayList<>();
        for (FeedItem item : items) {
            String attribution = AttributionTextBuilder.getFirstSectionTitle(item);
            if (!FlipboardManager.getInstance().getCurrentUser().isMuted(item) && attribution != null && !attributions.contains(attribution)) {
                attributions.add(attribution);
            }
        }
        List<String> list = new ArrayList<>();
        // Adds one attribution at a time until the formatted text exceeds 70 characters. The
        // attribution that crosses the limit stays in the list. With A, B, C, if formatting A and
        // B is already longer than 70, the list ends as A and B.
        for (String attribution : attributions) {
            list.add(attribution);
            String builtAttribution = attributionTextBuilder.formatAttribution(list, attributions.size());
            if (builtAttribution.length() > 70) {
                break;
            }
        }
        // The total count of distinct attributions is passed even when the list was cut short.
        provenanceText = attributionTextBuilder.formatAttribution(list, attributions.size());
        // Posting through runOnUiThread sets the text on the UI thread, whichever thread delivered
        // the items.
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                provenanceView.setText(provenanceText);
            }
        });
    }

    protected void setCoverStoryProvenanceView(FLStaticTextView provenanceView) {
        this.provenanceView = provenanceView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        int toc_inter_padding = getResources().getDimensionPixelSize(R.dimen.toc_inter_padding);
        int item_space_mini = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        handleView2.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        searchBox.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // Handle plus search-box width, with 10% extra; for example, 40 and 300 give 374.
        int handleSearchWidth = (int) ((handleView2.getMeasuredWidth() + searchBox.getMeasuredWidth()) * 1.1);

        int gridHeight;
        if (isLandscape) {
            // The side panel takes a quarter of the width but never less than handleSearchWidth:
            // width 1280 gives 320, raised to 374 in the example above, leaving 906 for the grid.
            sidePanelWidth = (int) (width * 0.25);
            if (sidePanelWidth < handleSearchWidth) {
                sidePanelWidth = handleSearchWidth;
            }
            topBandHeight = height;
            width = width - sidePanelWidth;
            gridHeight = height;
        } else {
            // Portrait uses a top band of 20% of the height, so a height of 1280 gives 256, and
            // the grid gets 1280 minus 256 minus item_space_mini.
            topBandHeight = (int) (height * 0.2);
            sidePanelWidth = width;
            gridHeight = height - topBandHeight - item_space_mini;
        }

        // In landscape, width has already been reduced by the side panel, so the toolbar spans
        // only the grid column.
        toolbarView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        gridHeight = gridHeight - toolbarView.getMeasuredHeight();

        int tileWidth;
        int tileHeight;

        if (isLandscape) {
            // Each tile dimension is the space left after the gaps between cells, divided by the
            // cell count; for example, a gridHeight of 700 with padding 10 and 3 rows gives (700 -
            // 20) / 3 = 226.
            tileHeight = (gridHeight - (smallDimension - 1) * toc_inter_padding) / smallDimension;
            tileWidth = (width - (bigDimension - 1) * toc_inter_padding) / bigDimension;
        } else {
            tileHeight = (gridHeight - (bigDimension - 1) * toc_inter_padding) / bigDimension;
            tileWidth = (width - (smallDimension - 1) * toc_inter_padding) / smallDimension;
        }

        // The cover story spans two tile widths plus the gap between them and one tile height;
        // tileWidth 292 with padding 10 gives 594.
        int storyWidth = 2 * tileWidth + toc_inter_padding;

        coverStoryContainer.measure(
                MeasureSpec.makeMeasureSpec(storyWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(tileHeight, MeasureSpec.EXACTLY));

        tileGrid.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(gridHeight, MeasureSpec.EXACTLY));

        // Both views are capped at sidePanelWidth, which in portrait is the whole page width.
        accountView.measure(MeasureSpec.makeMeasureSpec(sidePanelWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        flipboardView.measure(MeasureSpec.makeMeasureSpec(sidePanelWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        // Each preview is 1.5 times its anchor's current laid-out size plus its own padding, so it
        // uses the anchor size from the previous layout pass.
        for (TOCSectionPreview sectionPreview : sectionPreviews) {
            sectionPreview.measure(
                    MeasureSpec.makeMeasureSpec(sectionPreview.getAnchor().getWidth() * 3 / 2 + sectionPreview.getPaddingLeft() + sectionPreview.getPaddingRight(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(sectionPreview.getAnchor().getHeight() * 3 / 2 + sectionPreview.getPaddingTop() + sectionPreview.getPaddingBottom(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int item_space_mini = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        int item_space = getResources().getDimensionPixelSize(R.dimen.item_space);
        int gridTopOffset;
        if (isLandscape) {
            // Centers flipboardView horizontally within the right-hand side panel and puts its
            // bottom on the toolbar's top; its left edge is then extended by item_space.
            int l = right - (sidePanelWidth - flipboardView.getMeasuredWidth()) / 2 - flipboardView.getMeasuredWidth();
            int t = bottom - toolbarView.getMeasuredHeight() - flipboardView.getMeasuredHeight();
            flipboardView.layout(l - item_space, t, l + flipboardView.getMeasuredWidth(), t + flipboardView.getMeasuredHeight());
            // accountView sits directly above flipboardView, separated by item_space_mini, and
            // reaches the right edge.
            accountView.layout(l - item_space, t - accountView.getMeasuredHeight() - item_space_mini, right, t);
            gridTopOffset = 0;
        } else {
            // In portrait, flipboardView is inset item_space_mini from the top-left, and
            // accountView's bottom lines up with the bottom of the top band.
            flipboardView.layout(item_space_mini, item_space_mini, item_space_mini + flipboardView.getMeasuredWidth(), flipboardView.getMeasuredHeight() + item_space_mini);
            accountView.layout(item_space_mini, topBandHeight - accountView.getMeasuredHeight(), item_space_mini + accountView.getMeasuredWidth(), topBandHeight);
            gridTopOffset = item_space_mini + topBandHeight;
        }

        tileGrid.layout(0, gridTopOffset, tileGrid.getMeasuredWidth(), gridTopOffset + tileGrid.getMeasuredHeight());
        // The cover-story container shares the grid's top-left corner, so it covers the first
        // cells of the grid.
        coverStoryContainer.layout(0, gridTopOffset, coverStoryContainer.getMeasuredWidth(), gridTopOffset + coverStoryContainer.getMeasuredHeight());
        toolbarView.layout(0, bottom - toolbarView.getMeasuredHeight(), toolbarView.getMeasuredWidth(), bottom);
        handleView2.layout(right - handleView2.getMeasuredWidth(), top, right, top + handleView2.getMeasuredHeight());
        // The search box sits immediately left of the handle, moved down by its top padding.
        searchBox.layout(
                right - handleView2.getMeasuredWidth() - searchBox.getMeasuredWidth(), top + searchBox.getPaddingTop(),
                right - handleView2.getMeasuredWidth() - searchBox.getPaddingRight(), top + searchBox.getPaddingTop() + searchBox.getMeasuredHeight());

        for (TOCSectionPreview sectionPreview : sectionPreviews) {
            // location[0] and location[1] are used as the anchor's x and y.
            int[] location = ScreenUtil.getViewLocation(sectionPreview.getAnchor());
            int bottomPos = location[1] + sectionPreview.getAnchor().getHeight() / 2 + sectionPreview.getMeasuredHeight() / 2 - sectionPreview.getPaddingBottom();
            int topPos = location[1] + sectionPreview.getAnchor().getHeight() / 2 - sectionPreview.getMeasuredHeight() / 2 + sectionPreview.getPaddingTop();
            // The preview is normally centered on the anchor. If it would stick out above the
            // grid, its content top aligns with the anchor's top; if below, its content bottom
            // aligns with the anchor's bottom. For example, an anchor at y 100 and height 200 with
            // a preview 330 high and 15 padding on each side centers to 200 - 150 - 15 = 35.
            if (topPos < top + tileGrid.getTop()) {
                topPos = location[1] - sectionPreview.getPaddingTop();
            } else if (bottomPos > top + tileGrid.getBottom()) {
                topPos = location[1] + sectionPreview.getAnchor().getHeight() - sectionPreview.getMeasuredHeight() + sectionPreview.getPaddingBottom();
            } else {
                topPos = location[1] + sectionPreview.getAnchor().getHeight() / 2
                        - (sectionPreview.getMeasuredHeight() - sectionPreview.getPaddingTop() - sectionPreview.getPaddingBottom()) / 2
                        - sectionPreview.getPaddingTop();
            }

            int rightPos = location[0] + sectionPreview.getAnchor().getWidth() / 2 + sectionPreview.getMeasuredWidth() / 2 - sectionPreview.getPaddingRight();
            int leftPos = location[0] + sectionPreview.getAnchor().getWidth() / 2 - sectionPreview.getMeasuredWidth() / 2 + sectionPreview.getPaddingLeft();
            // Horizontal placement follows the same rule, against the grid's left and right edges,
            // with no page offset added.
            if (leftPos < tileGrid.getLeft()) {
                leftPos = location[0] - sectionPreview.getPaddingLeft();
            } else if (rightPos > tileGrid.getRight()) {
                leftPos = location[0] + sectionPreview.getAnchor().getWidth() - sectionPreview.getMeasuredWidth() + sectionPreview.getPaddingRight();
            } else {
                leftPos = location[0] + sectionPreview.getAnchor().getWidth() / 2
                        - (sectionPreview.getMeasuredWidth() - sectionPreview.getPaddingLeft() - sectionPreview.getPaddingRight()) / 2
                        - sectionPreview.getPaddingLeft();
            }
            sectionPreview.layout(leftPos, topPos,
                    leftPos + sectionPreview.getMeasuredWidth(), topPos + sectionPreview.getMeasuredHeight());
        }
    }
}
