/*
 * Renders one feed item on a phone as a card: the item's image, a video indicator for video items,
 * an attribution line, a topic tag, a service icon and an action bar pinned to the bottom. bind
 * stores the item and section and fills the children. onMeasure then decides whether the image's
 * aspect ratio is close enough to the view's to fill it, and stores that in aspectFills, which
 * onLayout and isHighlighted read. Clicks and long clicks on the image or video button are passed
 * on as clicks on the card itself. bind must run before the first measure, because onMeasure reads
 * the bound item.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.TopicTagView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.FeedTextUtil;
import flipboard.util.ImageManager;
import flipboard.toolbox.ScreenUtil;

public class ImageItemViewPhone extends ViewGroup implements View.OnClickListener, View.OnLongClickListener,
        SectionItemView {
    /**
     * Resolved in the field initializer during construction; onLayout uses it as the topic tag's
     * left inset.
     */
    private final int itemSpaceMini = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
    FLMediaView mediaView;
    @BindView(R.id.gradient_bottom) View bottomGradient;
    @BindView(R.id.item_action_bar) ItemActionBar itemActionBar;
    @BindView(R.id.item_image_phone_attribution_text) FLTextView titleView;
    @BindView(R.id.item_image_phone_topic_tag) TopicTagView topicTagView;
    @BindView(R.id.item_image_phone_service_icon) FLMediaView serviceIconView;
    @BindView(R.id.item_image_phone_attribution_wrapper) LinearLayout attributionWrapper;
    ImageButton videoIndicatorButton;
    FeedItem feedItem;
    /**
     * When set, onMeasure counts any image as a fill, so the non-fill layout only sees it for
     * items with no image, where it pushes the image down by actionBarHeight.
     */
    private boolean fullBleed;
    /**
     * Forces the dark styling (white text, inverted action bar) even when the image does not fill
     * the view.
     */
    private boolean inverted;
    /**
     * Recomputed on each measure pass and read by onLayout and isHighlighted; it stays false until
     * the first measure.
     */
    private boolean aspectFills;
    private int itemSpace;
    private Section section;
    /**
     * Set by ImageItemViewPhone_ViewBinding when ButterKnife.bind runs in onFinishInflate.
     */
    @BindDimen(R.dimen.action_bar_height) int actionBarHeight;

    public ImageItemViewPhone(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        // mediaView is looked up directly because ImageItemViewPhone_ViewBinding does not assign
        // it. The @BindView fields stay null until ButterKnife.bind below. The context must be an
        // Activity, because the view registers itself for the context menu just before this.
        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        ButterKnife.bind(this);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;
        // The item is also kept as the view's tag, so it can be read back from the View alone.
        setTag(feedItem);

        // A video item gets an indicator button; any earlier one is removed first.
        if (videoIndicatorButton != null) {
            removeView(videoIndicatorButton);
            videoIndicatorButton = null;
        }
        if (feedItem.isVideo()) {
            videoIndicatorButton = new ImageButton(getContext());
            videoIndicatorButton.setBackground(null);
            videoIndicatorButton.setImageResource(R.drawable.video_indicator);
            videoIndicatorButton.setOnClickListener(this);
            addView(videoIndicatorButton);
        }

        // Without a loadable image URL, the view shows only the dark gray placeholder color.
        Image image = feedItem.getAvailableImage();
        if (image != null && image.hasValidUrl()) {
            ImageManager.createBuilder(getContext())
                    .placeholder(R.color.gray_dark)
                    .load(image).loadIntoMediaView(mediaView);
        } else {
            mediaView.setImageResource(R.color.gray_dark);
        }

        itemActionBar.bind(section, feedItem);
        // For a retweet, the original's plain text becomes the action bar caption, and titleView
        // is not set in this bind.
        if (feedItem.getPrimaryItem().isRetweetText()) {
            String retweetText = feedItem.getPrimaryItem().findOriginal().getPlainText();
            if (!TextUtils.isEmpty(retweetText)) {
                itemActionBar.setCaptionText(retweetText);
            }
        } else {
            // Grab original title/author name to form attribution line
            SpannableStringBuilder titleString = new SpannableStringBuilder();
            // The line joins title, author and source label in that order, with the inline
            // separator between parts. The title falls back to SectionCoverHelper.pickTitle when
            // there is no stripped title. With all three present, the text reads title, separator,
            // author, separator, source.
            String title = feedItem.getStrippedTitle();
            if (title == null) {
                title = SectionCoverHelper.pickTitle(feedItem);
            }
            if (!TextUtils.isEmpty(title)) {
                titleString.append(title);
            }
            FeedItem original = feedItem.getPrimaryItem().findOriginal();
            if (!TextUtils.isEmpty(titleString)) {
                titleString.append(getResources().getText(R.string.attribution_inline_activity_separator));
            }
            CharSequence author = FeedTextUtil.getAuthorText(original, this.section, "detail");
            if (author != null) {
                titleString.append(author);
            }
            String sourceLabel = SectionCoverHelper.getSourceLabel(feedItem);
            // The source label gets a separator only when text already precedes it, so a lone
            // source label has none.
            if (!TextUtils.isEmpty(sourceLabel)) {
                if (!TextUtils.isEmpty(titleString)) {
                    titleString.append(getResources().getText(R.string.attribution_inline_activity_separator));
                }
                titleString.append(sourceLabel);
            }
            titleView.setText(titleString);
        }

        FeedSectionLink topicSectionLink = feedItem.getTopicSectionLink();
        // The tag is shown only for a topic link with a non-empty title. Otherwise it is GONE,
        // which also makes onMeasure and onLayout skip it.
        if (topicSectionLink != null && !TextUtils.isEmpty(topicSectionLink.title)) {
            topicTagView.bindTopic(section, feedItem, topicSectionLink);
            topicTagView.setVisibility(View.VISIBLE);
        } else {
            topicTagView.setVisibility(View.GONE);
        }
        topicTagView.setSelected(true);

        // Check to see if we should show service logo
        FeedItem original = feedItem.getPrimaryItem().findOriginal();
        ConfigService configService = FlipboardManager.getInstance().getConfigService(original.socialServiceName());
        // The icon appears only when a config service exists for the original's social service
        // name and it has an icon, and the original's service is neither "twitter" nor
        // "googlereader".
        boolean showIcon = (configService != null && !"twitter".equals(original.getService()) && !"googlereader".equals(original.getService()) && configService.getIcon() != null);
        if(showIcon) {
            ImageManager.createBuilder(getContext())
                    .load(configService.getIcon()).loadIntoMediaView(serviceIconView);
            serviceIconView.setVisibility(View.VISIBLE);
        } else {
            serviceIconView.setVisibility(View.GONE);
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

    @Override
    public final View getActionView(int index) {
        // Only index 0 maps to a view, taken from the action bar; any other index yields null.
        switch (index) {
        case 0:
            return itemActionBar.getActionView(index);
        }
        return null;
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener listener) {
        // Only index 0 receives the listener, and only when the action bar has a view for it.
        switch (index) {
        case 0:
            View view = itemActionBar.getActionView(index);
            if (view != null) {
                view.setOnClickListener(listener);
            }
        }
    }

    @Override
    public final boolean isActionActive(int index) {
        return true;
    }

    @Override
    public final boolean isHighlighted() {
        // Reports the fill decision from the latest measure pass, so it is false before the view
        // is first measured.
        return aspectFills;
    }

    public void setInverted(boolean isInverted) {
        this.inverted = isInverted;
    }

    public void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    /**
     * viewWidth and viewHeight scale the screen width and height. Density divides both sides and
     * cancels, so the result depends only on screen size and those factors. For example, a 1080 by
     * 1920 screen with factors 1 and 0.5 gives 1080 / 960 = 1.125. An image ratio of 1.5 differs
     * by 0.375, which is under 0.40, so it returns true. An item with no image returns false.
     */
    public static boolean isNearAspectRatio(FeedItem feedItem, float viewWidth, float viewHeight) {
        Image image = feedItem.getAvailableImage();
        if (image != null) {
            float density = FlipboardManager.getInstance().getResources().getDisplayMetrics().density;
            float viewAspectRatio = (ScreenUtil.getScreenWidth() * viewWidth / density)
                    / (ScreenUtil.getScreenHeight() * viewHeight / density);
            if (Math.abs(image.aspectRatio() - viewAspectRatio) < 0.40f) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int widthWithPadding = width - getPaddingLeft() - getPaddingRight();
        int heightWithPadding = height - getPaddingTop() - getPaddingBottom();
        // The action bar takes the full width and at most the full height. Its measured height
        // feeds the image space and the gradient below, so it is measured first.
        itemActionBar.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        // The attribution is measured with the parent's own specs, so its height is known before
        // the image space is computed.
        measureChild(attributionWrapper, widthMeasureSpec, heightMeasureSpec);

        // A zero height makes this ratio infinite, and then only a full-bleed image counts as a fill.
        float viewAspectRatio = (float) (width) / (float) (height);
        Image image = feedItem.getAvailableImage();
        if (image != null) {
            // A zero original height gives an infinite or NaN ratio, which fails the 0.4 test.
            // Example: a 1080 by 1620 view has ratio 0.667. An 800 by 1200 image matches it and
            // fills, while a 1600 by 900 image (1.78) differs by 1.11 and does not.
            float imageAspectRatio = (float) image.getOriginal_width() / image.getOriginal_height();

            // If image fits fairly neatly into the view, it's a fill.
            this.aspectFills = fullBleed || Math.abs(imageAspectRatio - viewAspectRatio) < 0.4f;
        } else {
            this.aspectFills = false;
        }

        // Dark styling means white title text and an inverted action bar, used whenever the image
        // sits behind the text or inversion is forced.
        boolean isDark = aspectFills || inverted;
        itemActionBar.setInverted(isDark);
        titleView.setSpanColor(isDark);
        titleView.setTextColor(isDark ? Color.WHITE : ContextCompat.getColor(getContext(), R.color.text_black));
        if (aspectFills) {
            // A filling image covers the whole padded area. The gradient, 1.5 times the action bar
            // height, is shown behind the bottom text.
            mediaView.measure(MeasureSpec.makeMeasureSpec(widthWithPadding, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightWithPadding, MeasureSpec.EXACTLY));
            bottomGradient.setVisibility(View.VISIBLE);
            bottomGradient
                    .measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (itemActionBar.getMeasuredHeight() * 1.5), MeasureSpec.EXACTLY));
        } else {
            // Otherwise the image gets the height left after the action bar, the attribution and
            // one itemSpace. Example: a 1000 padded height, a 100 bar, an 80 attribution and a 20
            // space leave 800.
            int availableHeight = heightWithPadding - itemActionBar.getMeasuredHeight() - attributionWrapper.getMeasuredHeight() - itemSpace;
            // Before the media view has been laid out (height 0), it is forced to exactly that
            // height; after that it may take less.
            if (mediaView.getHeight() == 0) {
                mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY));
            } else {
                mediaView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.AT_MOST));
            }
            bottomGradient.setVisibility(View.GONE);
        }

        if (topicTagView.getVisibility() == View.VISIBLE) {
            topicTagView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
        }

        if (videoIndicatorButton != null) {
            videoIndicatorButton.measure(MeasureSpec.makeMeasureSpec(widthWithPadding, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightWithPadding, MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int paddedHeight = b - t - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft();
        int top = getPaddingTop();

        // The action bar sits flush with the bottom of the padded height and the attribution
        // wrapper sits directly above it, both starting at x = 0.
        itemActionBar.layout(0, paddedHeight - itemActionBar.getMeasuredHeight(), itemActionBar.getMeasuredWidth(), paddedHeight
                - itemActionBar.getMeasuredHeight() + itemActionBar.getMeasuredHeight());
        attributionWrapper.layout(0, paddedHeight - itemActionBar.getMeasuredHeight() - attributionWrapper.getMeasuredHeight(),
                attributionWrapper.getMeasuredWidth(), paddedHeight - itemActionBar.getMeasuredHeight());

        int attributionTop = paddedHeight - itemActionBar.getMeasuredHeight() - attributionWrapper.getMeasuredHeight();
        if (!aspectFills) {
            if (fullBleed) {
                top += actionBarHeight;
            }

            // Vertically center image in the space above the attribution,
            // but never above the top offset.
            top = Math.max((attributionTop - itemSpace - top) / 2 + top - mediaView.getMeasuredHeight() / 2, top);
            // With attributionTop 820, itemSpace 20, top 0 and a 600 high image, the centered top
            // is (820 - 20 - 0) / 2 + 0 - 300 = 100. A 900 high image would give -50, which is
            // clamped to 0.
            mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != View.GONE) {
                // In this layout the tag hugs the image's bottom edge, lifted by itemSpace and
                // inset by itemSpaceMini.
                int bottom = top + mediaView.getMeasuredHeight() - itemSpace;
                topicTagView.layout(itemSpaceMini, bottom - topicTagView.getMeasuredHeight(),
                        itemSpaceMini + topicTagView.getMeasuredWidth(), bottom);
            }
        } else {
            mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());

            if (topicTagView.getVisibility() != View.GONE) {
                // With a filling image, the tag instead sits just above the attribution line.
                int bottom =  attributionTop - itemSpace;
                topicTagView.layout(itemSpaceMini, bottom - topicTagView.getMeasuredHeight(),
                        itemSpaceMini + topicTagView.getMeasuredWidth(), bottom);
            }
        }

        // The gradient is VISIBLE only after a fill measure pass, and it ends at the image's
        // bottom edge.
        if (bottomGradient.getVisibility() == VISIBLE) {
            bottomGradient.layout(0, mediaView.getBottom() - bottomGradient.getMeasuredHeight(),
                    bottomGradient.getMeasuredWidth(), mediaView.getBottom());
        }

        if (videoIndicatorButton != null) {
            // The indicator is centered on the image: horizontally across the image's width
            // measured from x = 0, and vertically from the image's top.
            int viLeft = (mediaView.getMeasuredWidth() / 2 - videoIndicatorButton.getMeasuredWidth() / 2);
            int viTop = (mediaView.getTop() + (mediaView.getMeasuredHeight() / 2 - videoIndicatorButton
                    .getMeasuredHeight() / 2));
            videoIndicatorButton.layout(viLeft, viTop, viLeft + videoIndicatorButton.getMeasuredWidth(), viTop
                    + videoIndicatorButton.getMeasuredHeight());
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on the image or the video button are re-raised as clicks on the card, so one
        // listener set on this view handles them.
        performClick();
    }

    @Override
    public boolean onLongClick(View view) {
        // Long clicks on the image are forwarded the same way. The card's result is returned, so
        // the event counts as handled only if the card handled it.
        return performLongClick();
    }
}
