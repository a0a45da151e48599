/*
 * Lays out a sidebar group as a vertical list: a full-size background, a header showing either a
 * logo or a title, and one inflated row per group item. setPagebox styles the header from the
 * group's render hints and builds the rows. onMeasure keeps only as many rows as fit below the
 * header, and onLayout stacks those rows and stops at the first collapsed one. bind must run
 * before setPagebox, because row styling compares each item with the bound section.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.model.FeedItem;
import flipboard.model.SidebarGroup;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A listing of items in a sidebar group.
 */
public class PageboxList extends ViewGroup implements PageboxItemView {
    /**
     * Rows in the order they were added; onMeasure and onLayout walk this list, while the
     * background and header are handled separately.
     */
    private List<View> rowViews = new ArrayList<>(10);
    private SidebarGroup.RenderHints renderHints;

    private View backgroundView;
    private View headerView;
    private FLStaticTextView titleView;
    private ImageView logoView;
    private View dividerView;

    FeedItem feedItem;
    private Section section;

    public PageboxList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundView = findViewById(R.id.background);
        headerView = findViewById(R.id.header);
        titleView = (FLStaticTextView) findViewById(R.id.title);
        logoView = (ImageView) findViewById(R.id.logo);
        dividerView = findViewById(R.id.divider);
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        feedItem = item;
        this.section = section;
    }

    @Override
    public void setPagebox(SidebarGroup sidebarGroup) {
        // Each hint color is optional; a null color leaves the inflated default in place.
        renderHints = sidebarGroup.getPageboxHints();

        // Apply background color
        if (renderHints.backgroundColor != null) {
            backgroundView.setBackgroundColor(ColorUtils.parseColor(renderHints.backgroundColor));
        }

        // Apply logo or title
        String logoImage = renderHints.logoImage != null ? renderHints.logoImage.getImage() : null;
        // A logo image takes the header's place and hides the text title; without one, the group
        // title is shown, tinted if a title color is given.
        if (logoImage != null) {
            ImageManager.createBuilder(getContext()).load(logoImage).loadInto(logoView);
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(sidebarGroup.title);
            if (renderHints.titleColor != null) {
                titleView.setTextColor(ColorUtils.parseColor(renderHints.titleColor));
            }
        }

        // Apply divider color
        if (renderHints.dividerColor != null) {
            dividerView.setBackgroundColor(ColorUtils.parseColor(renderHints.dividerColor));
        }

        // Construct and add row views based on layout of each pagebox item
        for (FeedItem pageboxItem : sidebarGroup.items) {
            pageboxItem.setSidebarType("pageboxList");
            View row = View.inflate(getContext(), R.layout.item_pagebox_list_row, null);

            FLMediaView avatarView = (FLMediaView) row.findViewById(R.id.avatar);
            String imageUrl = pageboxItem.getImageUrl();
            if (imageUrl != null && renderHints.showImages) {
                ImageManager.createBuilder(getContext()).load(imageUrl)
                        .loadIntoMediaView(avatarView);
                avatarView.setVisibility(View.VISIBLE);
            }

            FLStaticTextView rowTitleView = (FLStaticTextView) row.findViewById(R.id.title);
            rowTitleView.setText(pageboxItem.getTitle());
            if (renderHints.textColor != null) {
                rowTitleView.setTextColor(ColorUtils.parseColor(renderHints.textColor));
            }
            // Disable tap if the item is already displaying.
            if (pageboxItem.getRemoteid() != null && pageboxItem.getRemoteid().equals(section.tocSection.getRemoteid())) {
                // The row whose item matches the bound section's remote id is bolded and loses any
                // click listener. This reads section.tocSection, so a null section fails here for
                // any item with a remote id.
                rowTitleView.setTypeface(FlipboardManager.getInstance().getBoldTypeface());
                row.setOnClickListener(null);
            }

            View divider = row.findViewById(R.id.divider);
            if (renderHints.dividerColor != null) {
                divider.setBackgroundColor(ColorUtils.parseColor(renderHints.dividerColor));
            }

            // Tagging the row with its item lets code that holds only the view get back to the
            // data.
            row.setTag(pageboxItem);
            addView(row);
            rowViews.add(row);
        }
    }

    @Override
    public FeedItem getItem() {
        return feedItem;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Pagebox lists expose no actions: there are no action views, listeners are ignored, and
     * nothing is active or highlighted.
     */
    @Override
    public final View getActionView(int actionId) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionId, OnClickListener listener) {
    }

    @Override
    public final boolean isActionActive(int actionId) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the sizes the specs carry, whatever their mode, then spends the height inside the
        // padding on the header and rows.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);

        int totalHeight = height - getPaddingBottom() - getPaddingTop();
        // The header and rows are measured at their natural height, so their sum can be compared
        // with the room available.
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Background takes the full size
        backgroundView.measure(widthMeasureSpec, heightMeasureSpec);

        // Always include the header
        int contentWidth = backgroundView.getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        // Children get exactly the background's width less the horizontal padding.
        int widthSpec = MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY);
        headerView.measure(widthSpec, heightSpec);
        totalHeight -= headerView.getMeasuredHeight();

        // Include rows until we run out of room
        boolean limitedRows = false;
        // Worked example: 500 px of content, a 100 px header and 150 px rows leave 400, 250, 100,
        // then -50 on the third row. That row is remeasured to zero and the loop ends with two
        // rows shown; rows after it are not measured in this pass.
        for (int i = 0; i < rowViews.size() && !limitedRows; i++) {
            View row = rowViews.get(i);
            row.measure(widthSpec, heightSpec);
            totalHeight -= row.getMeasuredHeight();
            limitedRows = totalHeight < 0;
            if (limitedRows) {
                widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY);
                // Both specs are the zero-size EXACTLY spec, giving this row a 0x0 size that
                // onLayout treats as the end of the list.
                row.measure(widthSpec, widthSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Background and header lay out in the upper left corner
        int x = getPaddingLeft();
        int y = getPaddingTop();
        // The background and the header share the padding origin, each taking its measured size.
        backgroundView.layout(x, y, x + backgroundView.getMeasuredWidth(), y + backgroundView.getMeasuredHeight());
        headerView.layout(x, y, x + headerView.getMeasuredWidth(), y + headerView.getMeasuredHeight());

        y += headerView.getMeasuredHeight();
        for (View row : rowViews) {
            // Layout stops at the first row of zero measured height, such as the one onMeasure
            // collapsed, so that row and all later ones are not positioned.
            if (row.getMeasuredHeight() > 0) {
                row.layout(x, y, x + row.getMeasuredWidth(), y + row.getMeasuredHeight());
                y += row.getMeasuredHeight();
            } else {
                break;
            }
        }
    }
}
