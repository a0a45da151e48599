/*
 * Narrow feed card with an optional image, a video play indicator over it, a title, and a small
 * attribution bar. onFinishInflate binds the child fields through ButterKnife and sets a bold
 * serif title typeface. bind shows or hides each child for the given item and wires the click
 * handlers. onMeasure works from the bottom up: the attribution first, then the title, and the
 * image takes whatever height is left. onLayout draws the image at the top, the title below it and
 * the attribution against the bottom edge.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.AttributionSmall;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;
import flipboard.util.VideoLauncher;

public class PostItemViewNarrow extends MarginViewGroup implements SectionItemView {
    /**
     * Set from the context in onFinishInflate, so the context has to be a FlipboardActivity; the
     * click handlers use it.
     */
    FlipboardActivity activity;

    private FeedItem item;

    @BindView(R.id.post_item_narrow_title)
    FLTextView title;

    @BindView(R.id.post_item_narrow_image)
    FLMediaView image;

    @BindView(R.id.post_item_narrow_video_indicator)
    ImageView videoIcon;

    /**
     * Read from resources on every onMeasure and reused by onLayout for the margins.
     */
    private int spacing;

    @BindView(R.id.post_item_narrow_attribution_small)
    AttributionSmall smallAttribution;

    public PostItemViewNarrow(Context context) {
        super(context);
    }

    public PostItemViewNarrow(Context context, AttributeSet attr) {
        super(context, attr);
    }

    public PostItemViewNarrow(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.activity = (FlipboardActivity) getContext();
        ButterKnife.bind(this);
        title.setTypeface(FlipboardManager.getInstance().getBoldSerifTypeface());
    }

    @Override
    public final void bind(final Section section, final FeedItem item) {
        this.item = item;
        setTag(item);

        String strippedTitle = item.getStrippedTitle();
        // A null stripped title hides the title view, which then takes no space in measure or
        // layout.
        if (strippedTitle != null) {
            title.setText(strippedTitle);
        } else {
            title.setVisibility(GONE);
        }

        if (item.hasImage()) {
            Image image = item.getAvailableImage();
            if (image != null) {
                // An image hinted "nocrop" switches to FIT_CENTER so the whole image shows instead
                // of being cropped.
                if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {
                    this.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                ImageManager.createBuilder(getContext()).load(image).placeholder(R.drawable.light_gray_box).loadIntoMediaView(this.image);
            }
            // The image view is shown whenever hasImage is true, even when getAvailableImage
            // returned null and nothing was loaded.
            this.image.setVisibility(VISIBLE);
        } else {
            this.image.setVisibility(GONE);
        }

        final FeedItem videoItem = item.getInlineH264OrYoutubeVideoItem();
        // The indicator is made visible and clickable only when the item has an inline H264 or
        // YouTube video item.
        if (videoItem != null) {
            videoIcon.setVisibility(VISIBLE);
            videoIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // Each ad tracking call fires only if its value exists: the tap_to_expand view
                    // metric first, then the click value with its tracking URLs.
                    if (item.getMetricValues() != null && item.getMetricValues().tap_to_expand != null) {
                        AdManager.trackAdView(item.getMetricValues().tap_to_expand, item.getFlintAd(), true);
                    }
                    if (item.getClickValue() != null) {
                        AdManager.trackAdClick(item.getClickValue(), item.getClickTrackingUrls(), item.getFlintAd());
                    }
                    // The item is opened first; playback starts 500 ms later from the posted
                    // runnable.
                    Navigator.openFeedItem(activity, item, section, "layout_video_indicator");
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Items carrying a flint ad play the H264 URL directly; all others go
                            // through openItem with the section's remote id and the article URL.
                            if (item.getFlintAd() != null) {
                                // Portrait when the item's image has an aspect ratio below 1, for
                                // example 0.75; an item without an image is treated as landscape.
                                final boolean isPortraitDefault = item.hasImage() && item.getAvailableImage().aspectRatio() < 1;
                                VideoLauncher.playVideo(activity, videoItem.getH264URL(), item.getMetricValues(), isPortraitDefault, section);
                            } else {
                                VideoLauncher.openItem(activity, section.tocSection.getRemoteid(), videoItem, item.getArticleUrl(), "layout_video_indicator", false);
                            }
                        }
                    }, 500L);
                }
            });
        }

        smallAttribution.bind(section, item);
        // Tapping the attribution bar opens the item's comments.
        smallAttribution.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                SocialActions.openComments(item, section, activity, "layout_button");
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        spacing = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);

        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        int heightRemaining = height;
        int widthRemaining = width;
        setMeasuredDimension(width, height);

        // The attribution is measured first against the full specs, and its height plus one
        // spacing is reserved at the bottom.
        measureChildNoPadding(smallAttribution, widthMeasureSpec, heightMeasureSpec);
        heightRemaining -= (smallAttribution.getMeasuredHeight() + spacing);

        if (title.getVisibility() != View.GONE) {
            // The title gets an exact width of the view minus spacing on each side.
            widthRemaining = width - spacing * 2;     // left & right padding

            final int titleWidthSpec = MeasureSpec.makeMeasureSpec(widthRemaining, MeasureSpec.EXACTLY);
            final int titleHeightSpec = MeasureSpec.makeMeasureSpec(heightRemaining, MeasureSpec.AT_MOST);
            title.measure(titleWidthSpec, titleHeightSpec);
            heightRemaining -= title.getMeasuredHeight() + spacing;   // top padding
        }

        // The image gets exactly the leftover height. Example: height 800, attribution 60, spacing
        // 10, title 100 gives 800 − 70 − 110 = 620.
        image.measure(MeasureSpec.makeMeasureSpec(width - spacing * 2, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(heightRemaining, MeasureSpec.EXACTLY));

        if (videoIcon.getVisibility() != View.GONE) {
            final int videoMeasureSpec = MeasureSpec.makeMeasureSpec(width - spacing * 2, MeasureSpec.UNSPECIFIED);
            videoIcon.measure(videoMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));
            // The indicator stays only if it fits inside the image with at least one spacing to
            // spare in each direction; otherwise it is hidden.
            boolean showVideo = (videoIcon.getMeasuredWidth() + spacing <= image.getMeasuredWidth() &&
                    videoIcon.getMeasuredHeight() + spacing <= image.getMeasuredHeight());
            if (!showVideo) {
                videoIcon.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = spacing;
        int top = spacing;

        final int width = r - l;

        // The attribution is placed using the view's height, b − t, as its bottom.
        layoutBottomToTop(smallAttribution, b - t, 0, smallAttribution.getMeasuredWidth(), Gravity.CENTER);

        if (image.getVisibility() == VISIBLE) {
            layoutLeftToRight(image, left, top, top + image.getMeasuredHeight(), Gravity.CENTER);
            // The indicator is centred horizontally across the whole view width and uses the same
            // vertical band as the image.
            layoutLeftToRight(videoIcon, (width - videoIcon.getMeasuredWidth()) / 2, top, top + image.getMeasuredHeight(), Gravity.CENTER);
            // Without a visible image the title starts at the top spacing instead of below the
            // image.
            top += image.getMeasuredHeight() + spacing;
        }

        if (title.getVisibility() != View.GONE) {
            layoutLeftToRight(title, left, top, top + title.getMeasuredHeight(), Gravity.CENTER);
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

    /**
     * This card has no action views, so getActionView returns null, the listener setter does
     * nothing, and both checks report false.
     */
    @Override
    public final View getActionView(int actionType) {
        return null;
    }

    @Override
    public final void setActionClickListener(int actionType, OnClickListener onClickListener) {
    }

    @Override
    public final boolean isActionActive(int top) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }
}
