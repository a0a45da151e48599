/*
 * Wraps another section item view, given through setChildView, in an ad frame. The frame has a
 * promoted label at the top, the child in a center container, an optional call-to-action button at
 * the bottom, and a gradient that appears only in the highlighted dark case. bind sends the
 * referred ad item to the child. onMeasure asks the child whether the top area is dark and stores
 * the answer for onLayout. For view tracking, setActive drives a VisibilityTimer, onStarted counts
 * ad-store events for this ad, and onElapsed reports a viewed metric with that count and then
 * unsubscribes. setChildView must run before measuring, bind or the action methods, because each
 * of them uses the child.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import rx.Observable;
import rx.Subscription;

import flipboard.app.R;
import flipboard.gui.FLButton;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.Section;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.util.VisibilityTimer;

import java.util.concurrent.atomic.AtomicInteger;

public class NativeAdItemView extends MarginViewGroup implements View.OnClickListener, SectionItemView, Activatable,
        VisibilityTimer.Listener {

    @BindView(R.id.item_native_ad_call_to_action) FLButton callToActionButton;
    @BindView(R.id.item_native_ad_center_container) ViewGroup container;
    @BindView(R.id.item_native_ad_gradient) View gradientView;
    @BindView(R.id.item_native_ad_promoted_text) FLTextView promotedTextView;

    /**
     * Set only by setChildView; used without a null check everywhere else.
     */
    SectionItemView itemView;
    FeedItem item;

    /**
     * Set during onMeasure and read by onLayout to decide whether the container starts below the
     * label or under it.
     */
    private boolean darkBackground;
    private final VisibilityTimer visibilityTimer = new VisibilityTimer(this);
    /**
     * Reset by onStarted, incremented for each matching event, and read by onElapsed.
     */
    private final AtomicInteger viewCount = new AtomicInteger(0);
    private Subscription subscription;

    public NativeAdItemView(Context context) {
        super(context);
    }

    public NativeAdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int selfWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int selfHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        // The button and label are measured first because their heights set how much room the
        // container gets.
        measureChildNoPadding(callToActionButton, widthMeasureSpec, heightMeasureSpec);
        measureChildNoPadding(promotedTextView, widthMeasureSpec, heightMeasureSpec);

        int promotedViewHeight = getOuterHeight(promotedTextView);
        int callToActionHeight = getOuterHeight(callToActionButton);
        // The child's isActionActive is asked with the label height as its argument, and its
        // answer marks the top area as dark.
        darkBackground = itemView.isActionActive(promotedViewHeight);

        // Configure text
        final int promotedColorRes;
        int usedHeight = callToActionHeight;

        if (!darkBackground) {
            // In the light case the label sits above the container, so its height counts as used.
            usedHeight += promotedViewHeight;
            gradientView.setVisibility(View.GONE);
            promotedColorRes = R.color.grey_text_attribution;
        } else {
            if (itemView.isHighlighted()) {
                gradientView.setVisibility(View.VISIBLE);
                // The gradient is one and a half times the label height; for example, a 40-pixel
                // label gives 60.
                int gradientViewHeight = (int) (1.5f * promotedViewHeight);
                measureChildWithMargins(gradientView, widthMeasureSpec, 0, MeasureSpec.makeMeasureSpec
                        (gradientViewHeight, MeasureSpec.EXACTLY), 0);
                promotedColorRes = R.color.white;
            } else {
                gradientView.setVisibility(View.GONE);
                promotedColorRes = R.color.grey_text_attribution;
            }
        }
        promotedTextView.setTextColor(ContextCompat.getColor(getContext(), promotedColorRes));

        // Measure central container
        measureChildWithMargins(container, widthMeasureSpec, 0, heightMeasureSpec, usedHeight);

        setMeasuredDimension(selfWidth, selfHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddingLeft = getPaddingLeft();
        int contentRight = r - l - getPaddingRight();
        int cursorY = getPaddingTop();

        // The label and the gradient both start at the top padding.
        int topLayoutHeight = layoutTopToBottom(promotedTextView, cursorY, paddingLeft, getOuterWidth(promotedTextView),
                Gravity.CENTER);
        layoutTopToBottom(gradientView, cursorY, paddingLeft, contentRight, Gravity.CENTER);

        // In the dark case the container is not moved down, so it starts under the label.
        if (!darkBackground) {
            cursorY += topLayoutHeight;
        }

        int containerHeight = layoutTopToBottom(container, cursorY, paddingLeft, contentRight,
                Gravity.CENTER);
        cursorY += containerHeight;

        layoutTopToBottom(callToActionButton, cursorY, paddingLeft, contentRight, Gravity.CENTER);
    }

    public void setChildView(SectionItemView child) {
        // Adds the child's view into the center container as well as remembering it.
        itemView = child;
        container.addView(itemView.getView());
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.item = item;

        // When a Facebook native ad is present, this whole frame is registered with it for
        // interaction.
        if (item.getFacebookNativeAd() != null) {
            item.getFacebookNativeAd().registerViewForInteraction(this);
        }

        // The child renders the referred item, the ad content, not the wrapper item.
        itemView.bind(section, item.getRefersTo());
        String actionButtonText = item.getRefersTo().getCallToActionText();
        // The button is shown only when the call-to-action text is non-empty.
        if (!StringUtil.isEmpty(actionButtonText)) {
            callToActionButton.setText(actionButtonText);
            callToActionButton.setVisibility(VISIBLE);
        } else {
            callToActionButton.setVisibility(GONE);
        }

        String promotedText = null;
        FeedItem ad = item.getRefersTo();
        if (ad != null) {
            FeedItem.Note reason = ad.getReason();
            if (reason != null) {
                promotedText = reason.getText();
            }
        }

        // Uses the text of the ad's reason note when there is one, otherwise the sponsored title
        // string.
        if (promotedText != null) {
            promotedTextView.setText(promotedText);
        } else {
            promotedTextView.setText(R.string.sponsored_title);
        }
        // Hide the caret button
        item.setHideCaretIcon(true);
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Action views and their listeners are delegated to the child, while the two checks below
     * always return false for this frame.
     */
    @Override
    public final View getActionView(int index) {
        return itemView.getActionView(index);
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener listener) {
        itemView.setActionClickListener(index, listener);
    }

    @Override
    public final boolean isActionActive(int index) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @OnClick(R.id.item_native_ad_call_to_action)
    void onCallToActionClick() {
        itemView.getView().performClick();
    }

    @Override
    public void onClick(View v) {
        // Track the ad.
        AdManager.trackAdClick(item.getFlintAd().click_value, item.getFlintAd().click_tracking_urls, item
                .getFlintAd());
        AdManager.log.info("native google ad clicked");
    }

    @Override
    public final boolean setActive(boolean isVisible) {
        // Hands the visibility to the timer and echoes it back unchanged.
        visibilityTimer.setActive(isVisible);
        return isVisible;
    }

    @Override
    public final void onStarted() {
        viewCount.set(0);
        // Count the events that concern this ad.
        Observable pageEvents = AdManager.adStore.observe();
        subscription = pageEvents.subscribe(new ErrorLoggingSubscriber<Object>() {
            @Override
            public final void onNext(Object event) {
                // Counts an event only when it is the very same object as this item's flint ad,
                // compared by reference.
                if ((Ad) event == item.getFlintAd()) {
                    viewCount.incrementAndGet();
                }
            }
        });
    }

    @Override
    public final void onElapsed(long elapsedMillis) {
        AdMetricValues metrics = item.getAdMetricValues();
        if (metrics != null && metrics.viewed != null) {
            int count = viewCount.get();
            // Reported only when a viewed metric exists. A count of zero is sent as null.
            AdManager.trackAdMetricWithCount(metrics.viewed, elapsedMillis, null, count > 0 ? count : null);
        }
        // Ends the subscription from onStarted; the next onStarted creates a new one.
        if (subscription != null) {
            subscription.unsubscribe();
            subscription = null;
        }
    }
}
