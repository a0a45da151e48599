/*
 * Shows one post as a row made of a title, an attribution line (publisher, comment count and
 * separator), an image and a flip button, with a touch-feedback view covering the whole row.
 * imageMode switches between two layouts. In mode 0 the image takes the right third and the text
 * block is centered vertically beside it; in mode 1 the image fills the row and light text sits on
 * top. bind fills the views for an item and picks colors by mode, which is why setImageMode
 * rebinds. While attached, the view observes the primary item and refreshes the comment count and
 * separator when its commentary changes.
 */
package flipboard.gui.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.MarginViewGroup;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;
import flipboard.util.SocialActions;

public class SimplePostItemView extends MarginViewGroup implements FeedItem.CommentaryChangedObserver {
    @BindView(R.id.simple_post_item_title)
    FLStaticTextView titleTextView;
    @BindView(R.id.simple_post_item_publisher)
    FLStaticTextView publisher;
    @BindView(R.id.simple_post_item_commentary_count)
    FLStaticTextView commentaryCount;
    @BindView(R.id.simple_post_item_separator)
    FLStaticTextView commentarySeparator;
    @BindView(R.id.simple_post_item_image)
    FLMediaView imageView;
    @BindView(R.id.simple_post_item_topic_flip_button)
    FLChameleonImageView flipButtonView;
    @BindView(R.id.simple_post_item_commentary_icon)
    FLChameleonImageView commentaryIcon;
    @BindView(R.id.simple_post_item_touch_feedback)
    View touchFeedbackView;
    @BindView(R.id.simple_post_item_attribution)
    View attributionLayout;

    /**
     * Last bound item. It stays null until bind, and the mode-change and attach/detach code check
     * for that.
     */
    private FeedItem item;
    private String from;
    private Section section;

    /**
     * Mode for being displayed at the top of a list. 0 means standard. 1 means do not scale but instead fill all
     * remaining space.
     */
    int imageMode = 0;

    public SimplePostItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.simple_post_item, this);
        ButterKnife.bind(this);

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        int availableHeight = MeasureSpec.getSize(heightMeasureSpec);

        int widthMeasureSpecExact = MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY);
        int heightMeasureSpecExact = MeasureSpec.makeMeasureSpec(availableHeight, MeasureSpec.EXACTLY);

        // The touch-feedback view covers the full offered size in both modes.
        touchFeedbackView.measure(widthMeasureSpecExact, heightMeasureSpecExact);

        measureChildNoPadding(flipButtonView, widthMeasureSpec, heightMeasureSpec);

        int imageRemainingWidth;
        // In mode 1 the text only has to clear the flip button; in mode 0 it has to clear the
        // image column.
        if (imageMode == 1) {
            imageView.measure(widthMeasureSpecExact, heightMeasureSpecExact);
            imageRemainingWidth = getOuterWidth(flipButtonView);
        } else {
            // The image takes a third of the width
            int imageWidth = availableWidth / 3;
            // For example, a 900 px wide row measures the image at exactly 300 px wide, with its
            // height left to the parent spec.
            int widthMeasureSpecAtMost = MeasureSpec.makeMeasureSpec(imageWidth, MeasureSpec.EXACTLY);
            measureChildNoPadding(imageView, widthMeasureSpecAtMost, heightMeasureSpec);
            imageRemainingWidth = getOuterWidth(imageView);
        }
        // Attribution is measured first because its outer height is passed as used height when
        // measuring the title, so the title gets only the height that remains.
        measureChildWithMargins(attributionLayout, widthMeasureSpec, imageRemainingWidth, heightMeasureSpec, 0);
        measureChildWithMargins(titleTextView, widthMeasureSpec, imageRemainingWidth, heightMeasureSpec,
                getOuterHeight(attributionLayout));

        // The row always takes exactly the size it is offered, whatever its children measure.
        setMeasuredDimension(availableWidth, availableHeight);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int startPos = getPaddingLeft();
        int endPos = r - l - getPaddingRight();
        int topPos = getPaddingTop();
        int bottomPos = b - t - getPaddingBottom();

        // The flip button sits at the bottom-end corner in both modes.
        layoutBottomToTop(flipButtonView, bottomPos, startPos, endPos, Gravity.END);
        if (imageMode == 1) {
            // Make image layout fill parent as calculated in onMeasure
            imageView.layout(0, 0, imageView.getMeasuredWidth(), imageView.getMeasuredHeight());
        } else {
            layoutTopToBottom(imageView, topPos, startPos, endPos, Gravity.END);
            // Centers the title and attribution block vertically. For example, a height of 300
            // with a 120 px title and a 40 px attribution leaves 140 free, so the block's bottom
            // moves up 70 px.
            int freeVerticalSpace = b - t - (getOuterHeight(titleTextView) + getOuterHeight(attributionLayout));
            bottomPos -= freeVerticalSpace / 2;
        }
        // Attribution is placed first, from the bottom; the title is stacked above it using the
        // returned height.
        int height = layoutBottomToTop(attributionLayout, bottomPos, startPos, endPos, Gravity.START);
        bottomPos -= height;
        layoutBottomToTop(titleTextView, bottomPos, startPos, endPos, Gravity.START);
        touchFeedbackView.layout(0, 0, touchFeedbackView.getMeasuredWidth(), touchFeedbackView.getMeasuredHeight());
    }

    public int getImageMode() {
        return imageMode;
    }

    /**
     * Rebinds only when the mode actually changes and an item is already bound, because bind
     * chooses text colors, title size and background per mode.
     */
    public void setImageMode(int imageMode) {
        if (this.imageMode != imageMode) {
            this.imageMode = imageMode;
            // Since we've changed modes, the previous bind information is unusable. So force a re-bind.
            if (item != null) {
                bind(section, item);
            }
        }
    }

    @Override
    public void onCommentaryChanged(FeedItem item) {
        // Commentary is updated first because the separator depends on the comment icon visibility
        // that it sets.
        updateCommentary(item);
        updateSeparator();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (item != null) {
            // Observes the primary item, which is the same item whose comment count is shown;
            // detaching removes the same observer.
            item.getPrimaryItem().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (item != null) {
            item.getPrimaryItem().removeObserver(this);
        }
    }

    private void updateCommentary(FeedItem primaryItem) {
        // A count of zero or less hides both the icon and the count.
        int numberOfComments = primaryItem.getCommentary().commentCount;
        if (numberOfComments > 0) {
            commentaryIcon.setVisibility(VISIBLE);
            commentaryCount.setVisibility(VISIBLE);
            commentaryCount.setText(String.valueOf(numberOfComments));
        } else {
            commentaryIcon.setVisibility(GONE);
            commentaryCount.setVisibility(GONE);
        }
    }

    private void updateSeparator() {
        // The separator shows only when both the comment icon and the publisher are visible, so it
        // must be recomputed after either one changes.
        boolean showSeparator = commentaryIcon.getVisibility() != GONE && publisher.getVisibility() != GONE;
        commentarySeparator.setVisibility(showSeparator ? VISIBLE : GONE);
    }

    public final void bind(Section section, FeedItem item) {
        // The view's tag holds the bound item.
        setTag(item);
        this.section = section;
        this.item = item;

        FeedItem primaryItem = item.getPrimaryItem();

        updateCommentary(primaryItem);

        // Configure colors based on the image mode
        if (imageMode == 1) {
            // Mode 1 uses light text over the full image and sets the title size explicitly; mode
            // 0 uses a dark title with light gray secondary text.
            titleTextView.setTextColorResource(R.color.background_light);
            titleTextView.setTextSizeDp(0, getResources().getDimensionPixelSize(R.dimen.section_simple_post_item_title));
            publisher.setTextColorResource(R.color.background_light);
            commentarySeparator.setTextColorResource(R.color.background_light);
            commentaryIcon.setColorFilter(ColorUtils.getColorFilter(getContext(), R.color.background_light));
            commentaryCount.setTextColorResource(R.color.background_light);
        } else {
            titleTextView.setTextColorResource(R.color.text_black);

            publisher.setTextColorResource(R.color.text_lightgray);
            commentarySeparator.setTextColorResource(R.color.text_lightgray);
            commentaryIcon.setColorFilter(ColorUtils.getColorFilter(getContext(), R.color.text_lightgray));
            commentaryCount.setTextColorResource(R.color.text_lightgray);
        }

        titleTextView.setText(item.getStrippedTitle());

        String publisherName;
        FeedSectionLink authorSectionLink = item.getAuthorSectionLink();
        // The author link title is used unless it is null or contains a particular host string.
        // Otherwise, or when it is empty, the source label is tried, and if neither gives a name
        // the publisher view is hidden.
        if (authorSectionLink != null && authorSectionLink.title != null
                && !authorSectionLink.title.contains("cdn.newsapp.example")) {
            publisherName = authorSectionLink.title;
        } else {
            publisherName = null;
        }

        if (publisherName == null || publisherName.isEmpty()) {
            publisherName = SectionCoverHelper.getSourceLabel(item);
        }
        if (publisherName == null || publisherName.isEmpty()) {
            publisher.setVisibility(GONE);
        } else {
            publisher.setVisibility(VISIBLE);
            publisher.setText(publisherName);
        }

        // Runs only after the publisher visibility is settled, since the separator depends on it.
        updateSeparator();

        // Clears the previous image before loading, since the same row is rebound with different
        // items.
        imageView.reset();

        boolean hasImage = item.hasImage();
        FlipboardUtils.styleChameleonView(flipButtonView, hasImage, false);
        if (hasImage) {
            imageView.setVisibility(VISIBLE);
            final Image image = item.getAvailableImage();
            // A nocrop hint switches the image to FIT_CENTER so the whole image is shown.
            if (image.getOriginal_hints() != null && image.getOriginal_hints().contains("nocrop")) {

                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            imageView.setMediaSize(image.getOriginal_width(), image.getOriginal_height());
            ImageManager.createBuilder(getContext()).placeholder(R.color.lightgray_background).load(image).loadIntoMediaView(imageView);
            FlipboardUtils.styleChameleonView(flipButtonView, true, false);
        } else {
            imageView.setVisibility(GONE);
            // A mode-1 row without an image gets a black background behind its light text.
            if (imageMode == 1) {
                setBackgroundColor(ContextCompat.getColor(getContext(), R.color.true_black));
            }
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }

    @OnClick
    void onClick() {
        // Opens the bound item with the section and the from tag set by the list; the binding
        // class wires this to clicks on the whole row.
        Navigator.openFeedItem(getContext(), item, section, from);
    }

    @OnClick(R.id.simple_post_item_topic_flip_button)
    void onFlipClicked() {
        // Requires the context to be a FlipboardActivity; the cast throws otherwise.
        SocialActions.flipItem((FlipboardActivity) getContext(), this, null, item, "partner_end_card");
    }
}
