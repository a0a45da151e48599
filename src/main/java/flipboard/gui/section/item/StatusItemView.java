/*
 * Section item that shows a status post as quoted text with an item action bar below it. bind
 * stores the item and sets the linkified text. onMeasure then reserves room for the action bar,
 * picks one of three text sizes from the remaining area, caps the line count, and hides the
 * quotation mark and comment box decoration when they no longer fit. onLayout stacks the views, or
 * centers the text when the quotation mark is hidden. isActionActive sets a top offset that both
 * passes use.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FeedTextUtil;
import flipboard.util.FlipLog;

public class StatusItemView extends MarginViewGroup implements SectionItemView {
    @BindView(R.id.status_text)
    public FLTextView statusText;
    @BindView(R.id.status_item_item_action_bar)
    ItemActionBar itemActionBar;
    @BindView(R.id.status_quotation)
    ImageView quotationHeader;

    FeedItem item;
    /**
     * Extra space above the content, set by isActionActive; onMeasure subtracts it from the height
     * and onLayout adds it to the top.
     */
    private int topOffset = 0;

    public StatusItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClipToPadding(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(StatusItemView.this);
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec) - topOffset - getPaddingTop() - getPaddingBottom();
        itemActionBar.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));
        // Reset on every pass so that a decoration hidden by an earlier measure can come back when
        // there is room.
        itemActionBar.setShowCommentBoxDecoration(true);

        int availableHeight = Math.max(parentHeight - itemActionBar.getMeasuredHeight(), 0);

        // Pick the "large", "normal" or "small" text size by comparing the available area
        // with an estimate of the area the text needs at each size.
        float density = getResources().getDisplayMetrics().density;
        float availablePixels = (maxWidth / density) * (availableHeight / density);

        // item is dereferenced here, so bind must run before the first measure.
        String status = item.findOriginal().getPlainText();
        int sizeLarge = 0;
        int sizeNormal = 0;
        if (status != null) {
            int textSizeDp = (int) (FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_large) / density);
            // Example with a 20 dp size on a 360 dp wide view: 360 / 20 / 0.8 = 22.5, cast to 22
            // characters per line, so a 100-character status needs ceil(100 / 22) = 5 lines.
            int averageCharPerLine = (int) (maxWidth / density / textSizeDp / .80f);
            int averageLinesPerSizeOfText = (int) Math.ceil((float) status.length() / averageCharPerLine);
            Resources resources = getContext().getResources();
            int neededArea = (int) (textSizeDp * (averageLinesPerSizeOfText * (maxWidth / density)) * resources.getDisplayMetrics().scaledDensity / density);
            sizeLarge = neededArea;
            textSizeDp = (int) (FlipboardManager.getInstance().getResources().getDimensionPixelSize(R.dimen.section_status_text_normal) / density);
            averageCharPerLine = (int) (maxWidth / density / textSizeDp / .80f);
            averageLinesPerSizeOfText = (int) Math.ceil((float) status.length() / averageCharPerLine);
            // The area in dp² is lines times width times text size; with 5 lines, 360 dp and 20
            // dp, and scaledDensity equal to density, this is 5 * 360 * 20 = 36000.
            neededArea = (int) (averageLinesPerSizeOfText * (maxWidth / density) * textSizeDp * resources.getDisplayMetrics().scaledDensity / density);
            sizeNormal = neededArea;
        }

        // Determine the appropriate text size
        if (availablePixels < sizeLarge || availablePixels <= 400 * 400) {
            if (availablePixels < sizeNormal) {
                setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_small));
            } else {
                setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_normal));
            }
        } else {
            setTextSizes(getResources().getDimensionPixelSize(R.dimen.section_status_text_large));
        }

        // Limit statusText to as many lines as fit into the available height.
        Paint paint = statusText.getPaint();
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float fontHeight = fontMetrics.bottom - fontMetrics.top;
        float realLineSpacing = statusText.getLineSpacingMultiplier() * fontHeight + statusText.getLineSpacingExtra();
        // Example: a 60 px font height, multiplier 1 and 10 px extra give 70 px per line, so 900
        // px of height allows 12 lines.
        statusText.setMaxLines((int) Math.floor(availableHeight / realLineSpacing));

        measureChildNoPadding(statusText, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
        // What remains is the room for the quotation mark plus the comment box decoration.
        availableHeight -= getOuterHeight(statusText);

        // Made visible before measuring so that a header hidden on an earlier pass is measured
        // again.
        quotationHeader.setVisibility(View.VISIBLE);
        measureChildNoPadding(quotationHeader, widthMeasureSpec, heightMeasureSpec);
        // Both are dropped together when their combined outer heights exceed the room left.
        if (getOuterHeight(quotationHeader) + getOuterHeight(itemActionBar.getCommentBoxDecorationView()) > availableHeight) {
            quotationHeader.setVisibility(View.GONE);
            itemActionBar.setShowCommentBoxDecoration(false);
        }
    }

    void setTextSizes(int sizePx) {
        statusText.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, sizePx);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int right = r - l - getPaddingRight();
        int bottom = b - t - getPaddingBottom();
        int top =  getPaddingTop() + topOffset;
        if (quotationHeader.getVisibility() != View.GONE) {
            layoutTopToBottom(quotationHeader, top, left, right, Gravity.START);
            top += getOuterHeight(quotationHeader);
        } else {
            // With no header, the text and action bar are centered as a block, ignoring padding
            // and topOffset: a 1000 px view with 400 px of text and a 200 px bar starts the text
            // at 200.
            top = (b - t - (getOuterHeight(statusText) + getOuterHeight(itemActionBar))) / 2;
        }

        layoutTopToBottom(statusText, top, left, right, Gravity.START);

        // The action bar is pinned to the bottom padding edge, whatever the text height.
        layoutBottomToTop(itemActionBar, bottom, left, right, Gravity.CENTER_HORIZONTAL);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        item = feedItem;
        // A non-status item is still stored, so getItem returns it, but the text and action bar
        // keep their previous contents.
        if (!feedItem.isStatus()) {
            FlipLog.MAIN.warn("StatusItemView got a FeedItem that is not a status: %s", feedItem);
        } else {
            setTag(feedItem);

            FeedItem original = feedItem.findOriginal();

            String status = original.getPlainText();
            // An empty status falls back to the first URL of the original item.
            if (TextUtils.isEmpty(status) && original.getUrls() != null && !original.getUrls().isEmpty()) {
                status = original.getUrls().get(0);
            }

            statusText.setText(FeedTextUtil.linkifyTextWithColor(status, original.getSectionLinks(), section, feedItem.getFlintAd(),
                    "layout", ContextCompat.getColor(getContext(), R.color.gray_dark), FlipboardManager.getInstance().getBoldSerifTypeface()));
            itemActionBar.bind(section, feedItem);
        }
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
    public final View getActionView(int action) {
        // Only action 0 has a view, taken from the action bar; any other id gives null, which
        // setActionClickListener skips.
        switch (action) {
            case 0:
                return itemActionBar.getActionView(action);
            default:
                return null;
        }
    }

    @Override
    public final void setActionClickListener(int action, View.OnClickListener listener) {
        View actionView = getActionView(action);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public final boolean isActionActive(int topOffset) {
        // The new offset takes effect only on the next measure and layout; the method always
        // reports the action as active.
        this.topOffset = topOffset;
        return true;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }
}
