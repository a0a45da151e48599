/*
 * Builds a list of post rows under a toolbar, sized to fit the screen. create binds dimensions and
 * the toolbar, makes as many fixed-height rows as fit, then hands the items to setItems;
 * updateItemViews maps items onto rows and moves the first photo post into the top row, which is
 * shown in image-filling mode 1. onMeasure recounts how many rows fit the actual height and
 * rebinds when that count changes. A divider view beneath the rows draws separators from the same
 * visibleCount and itemViews state, and setActive logs a display event when the list is shown.
 */
package flipboard.gui.item;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.FlipboardUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * View showing a list of posts below a toolbar.
 */
public class SimplePostItemList extends FrameLayout implements Activatable {
    @BindDimen(R.dimen.action_bar_height)
    int toolBarHeight;
    @BindDimen(R.dimen.section_simple_post_item_height)
    int itemHeight;
    @BindView(R.id.simple_post_item_toolbar)
    FLToolbar toolbar;

    /**
     * Number of rows actually showing: the smaller of maxItems and the item count, recomputed in
     * updateItemViews and read by DividerView.
     */
    int visibleCount;

    /**
     * Row views created once in addItemViews; the list keeps that size afterwards.
     */
    final List<SimplePostItemView> itemViews = new ArrayList<>(5);
    private final List<FeedItem> items = new ArrayList<>(5);
    private LinearLayout container;
    private int maxItems;

    Section section;
    String navFrom;
    private FeedItem sourceItem;

    private SimplePostItemList(Context context) {
        super(context);
    }

    public static SimplePostItemList create(Context context, CharSequence title, List<FeedItem> items, Section section, FeedItem
            sourceItem, String navFrom) {
        // The divider is added before the row container, so it is drawn first, underneath the
        // rows.
        SimplePostItemList list = new SimplePostItemList(context);

        // Create a divider view to draw divisions below each item
        list.addView(list.new DividerView(context));

        // Create a vertical linear layout to house all children
        list.container = new LinearLayout(context);
        list.container.setOrientation(LinearLayout.VERTICAL);
        list.addView(list.container);

        LayoutInflater.from(context).inflate(R.layout.simple_post_item_toolbar_inverted, list);
        // Binding must come before addItemViews, which divides by the bound toolBarHeight and
        // itemHeight, and before setTitle, which uses the bound toolbar.
        ButterKnife.bind(list);

        list.addItemViews(context);

        // section and navFrom are set before setItems because updateItemViews binds every visible
        // row with section.
        list.section = section;
        list.navFrom = navFrom;
        list.setTitle(title);
        list.setItems(items);
        list.sourceItem = sourceItem;
        list.setBackgroundResource(R.color.background_light);

        List<FeedItem> primaryItems = new ArrayList<>(items.size());
        for (FeedItem item : items) {
            primaryItems.add(item.getPrimaryItem());
        }
        // Prefetches the primary item of every input item, including items that will not fit on
        // screen.
        FlipboardManager.getInstance().prefetchItems(primaryItems);

        return list;
    }

    /**
     * Creates the rows once from the whole rows that fit below the status bar and toolbar. For
     * example, a 1920 px screen with a 75 px status bar, a 168 px toolbar and 300 px rows gives
     * (1920 - 75 - 168) / 300 = 5; the integer division drops the partial row.
     */
    private void addItemViews(Context context) {
        // Calculate the maximum number of items we can display in the given space, leaving room for the toolbar.
        maxItems = (ScreenUtil.getScreenHeight() - ScreenUtil.getStatusBarHeight(context) - toolBarHeight) / itemHeight;

        for (int i = 0; i < maxItems; i++) {
            SimplePostItemView itemView = new SimplePostItemView(context);

            // All item views fill the width with a fixed height, except for the top item which takes the
            // remaining space.
            LinearLayout.LayoutParams itemLayoutParams;
            // Row 0 gets height 0 with weight 1, so it absorbs whatever height the fixed-height
            // rows leave.
            if (i == 0) {
                itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f);
                itemView.setLayoutParams(itemLayoutParams);
            } else {
                itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, itemHeight, 0f);
                itemView.setLayoutParams(itemLayoutParams);
            }
            container.addView(itemView);
            itemViews.add(itemView);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);
        // A reported height of 0 is ignored, so maxItems keeps its last value.
        if (availableHeight > 0) {
            int previousMaxItems = maxItems;

            // Recalculate the number of items that can be displayed within the new height
            maxItems = (availableHeight - toolBarHeight) / itemHeight;
            // Rows are rebound only when the count changes, not on every measure pass; this count
            // uses the view's own height, so no status bar is subtracted.
            if (maxItems != previousMaxItems) {
                updateItemViews();
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitle(CharSequence title) {
        toolbar.setTitle(title);
    }

    public void setItems(List<FeedItem> items) {
        // Must run on the UI thread. The items are copied into the list's own list, so later
        // changes to the caller's list have no effect here.
        FlipboardUtils.checkUiThread("SimplePostItemList:setItems");

        this.items.clear();
        this.items.addAll(items);
        updateItemViews();
    }

    private void updateItemViews() {
        visibleCount = Math.min(maxItems, items.size());

        int itemViewCount = itemViews.size();

        // Determine which item is a photo post to place at top
        int photoPostIndex = 0;
        // Searches the visible items for one with an image but stops before the last usable index.
        // Example: 5 rows, 3 items and maxItems 5 give visibleCount 3 and a bound of min(3 - 1, 3)
        // = 2, so only indices 0 and 1 are checked. If no image is found, index 0 stays on top.
        for (int i = 0; i < Math.min(Math.min(itemViewCount, items.size()) - 1, visibleCount); i++) {
            if (items.get(i).hasImage()) {
                photoPostIndex = i;
                break;
            }
        }

        for (int i = 0; i < itemViewCount; i++) {
            SimplePostItemView itemView = itemViews.get(i);
            if (i < visibleCount) {
                int imageMode;
                FeedItem itemToShow;
                // Rows 0 and photoPostIndex swap items: the photo post goes to the top in mode 1
                // and the first item takes its slot. With photoPostIndex 0 nothing swaps. For
                // example, if item 1 has an image, row 0 shows item 1, row 1 shows item 0 and row
                // 2 shows item 2.
                if (i == 0) {
                    itemToShow = items.get(photoPostIndex);
                    imageMode = 1;
                } else if (i == photoPostIndex) {
                    itemToShow = items.get(0);
                    imageMode = 0;
                } else {
                    itemToShow = items.get(i);
                    imageMode = 0;
                }
                itemView.setImageMode(imageMode);
                itemView.bind(section, itemToShow);
                itemView.setFrom("partner_end_card");
                itemView.setVisibility(VISIBLE);
            } else {
                // Unused rows are GONE, so they take no space in the vertical container.
                itemView.setVisibility(GONE);
            }
        }
    }

    /**
     * Logs a display usage event each time the list becomes displayed, carrying the source item
     * and navFrom; the return value just echoes isDisplayed.
     */
    @Override
    public final boolean setActive(boolean isDisplayed) {
        if (isDisplayed) {
            UsageTracker.INSTANCE.itemEvent(UsageEvent.EventCategory.general, UsageEvent.EventAction.display, section, sourceItem, null)
                    .set(UsageEvent.CommonEventData.type, "partner_end_card")
                    .set(UsageEvent.CommonEventData.nav_from, navFrom).submit();
        }
        return isDisplayed;
    }

    /**
     * Draws full-width separator lines at the bottom of each shown row except the last, and skips
     * rows in image mode 1.
     */
    private final class DividerView extends View {
        private final Paint paint = new Paint();

        public DividerView(Context context) {
            super(context);
            paint.setColor(ContextCompat.getColor(context, R.color.separator));
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(ScreenUtil.dpToPixels(1f, context));
        }

        @Override
        protected final void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float width = SimplePostItemList.this.getWidth();
            // Capped at itemViews.size() because visibleCount follows maxItems, which onMeasure
            // may raise above the number of rows that exist.
            int displayedItems = Math.min(visibleCount, itemViews.size());
            for (int i = 0; i < displayedItems - 1; i++) {
                SimplePostItemView itemView = itemViews.get(i);
                if (itemView.getImageMode() != 1) {
                    int bottom = itemView.getBottom();
                    canvas.drawLine(0f, bottom, width, bottom, paint);
                }
            }
        }
    }
}
