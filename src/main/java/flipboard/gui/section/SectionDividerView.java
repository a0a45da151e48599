/*
 * Draws thin light-gray divider lines between the item views of a section page, using the page
 * template's area geometry to decide which edges are internal. setPageData stores the template,
 * feed items and item views and invalidates, so onDraw must only run after it has been called.
 * onDraw pairs the i-th item view with the i-th template area for the current orientation, so the
 * template needs at least as many areas as there are views.
 */
package flipboard.gui.section;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.View;

import flipboard.app.R;
import flipboard.gui.section.item.SectionItemView;
import flipboard.model.FeedItem;
import flipboard.model.SectionPageTemplate;
import flipboard.service.FlipboardManager;

import java.util.List;

public final class SectionDividerView extends View {
    private SectionPageTemplate pageTemplate;
    private List<FeedItem> feedItems;
    private List<SectionItemView> itemViews;
    private boolean skipMedia;
    private Paint dividerPaint = new Paint();
    /**
     * Selects which area coordinates onDraw reads; a change takes effect on the next draw.
     */
    private boolean vertical;

    protected final void setSubViewsOrientation(boolean vertical) {
        this.vertical = vertical;
    }

    public SectionDividerView(Context context) {
        super(context);

        dividerPaint.setColor(ContextCompat.getColor(getContext(), R.color.lightgray));
        dividerPaint.setStyle(Paint.Style.STROKE);
        // A stroke width of 0 draws a hairline one pixel wide, whatever the canvas scale.
        dividerPaint.setStrokeWidth(0);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);

        for (int i = 0; i < this.itemViews.size(); i++) {
            SectionPageTemplate.Area area = this.pageTemplate.getAreas(this.vertical).get(i);
            View itemView = this.itemViews.get(i).getView();
            // On phones with more than one feed item, no divider is drawn when media is skipped or
            // the first feed item is an image or video; the check reads item 0, so it gives the
            // same answer for every area.
            if (this.feedItems != null && this.feedItems.size() > 1) {
                FeedItem feedItem = this.feedItems.get(0);
                if (FlipboardManager.getInstance().isPhone() && (this.skipMedia || feedItem.isImage() || feedItem.isVideo())) {
                    continue;
                }
            }

            float y = area.getY(this.vertical);
            float x = area.getX(this.vertical);
            // Area coordinates are compared with 1.0, so an edge below 1.0 has another area beyond
            // it. Rounding absorbs float error: 0.6667 + 0.3333 can sum to 0.99999994, which
            // rounds to 1.0, so no divider is drawn at the page edge.
            float rightEdge = roundToThreeDecimals(area.getWidth(this.vertical) + x);
            int left = itemView.getLeft();
            int right = itemView.getRight();
            int top = itemView.getTop();
            float bottomEdge = roundToThreeDecimals(area.getHeight(this.vertical) + y);
            int bottom = itemView.getBottom();

            if (rightEdge < 1.0f) {
                canvas.drawLine((float) right, (float) top, (float) right, (float) bottom, this.dividerPaint);
            }

            if (bottomEdge < 1.0f) {
                // The bottom divider is inset by itemSpace on a side that touches the page edge.
                // An area at x 0 starts at left + itemSpace, and one reaching the right edge ends
                // at right - itemSpace; internal sides run to the view's edge.
                canvas.drawLine((float) (x > 0.0f ? 0 : itemSpace) + left, (float) bottom, (float) (right - (rightEdge < 1.0f ? 0 : itemSpace)), (float) bottom, this.dividerPaint);
            }
        }
    }

    private static float roundToThreeDecimals(float value) {
        // pow is 1000, so 0.33349 becomes round(333.49) = 333, giving 0.333.
        int pow = (int) Math.pow(10.0d, 3);
        return ((float) Math.round(((float) pow) * value)) / ((float) pow);
    }

    public final void setPageData(SectionPageTemplate template, List<FeedItem> items, List<SectionItemView> views, boolean skipMedia) {
        pageTemplate = template;
        feedItems = items;
        itemViews = views;
        this.skipMedia = skipMedia;
        invalidate();
    }
}
