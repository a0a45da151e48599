/*
 * Shows one feed post as a title, an excerpt prefixed with a byline, an image and an attribution
 * bar, arranged in one of five layout modes. bind copies the item's content into the child views
 * and records flags such as rtl, canShareLink and hasImageAttribution. onMeasure then picks a mode
 * from the available size and the image's aspect ratio and stores it in layout. onLayout reads
 * that mode, wideLayout and the child measurements to place every child. bind must run before
 * onMeasure, because onMeasure reads feedItem without a null check.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaViewGroup;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.FeedItemSocialBarView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlipboardUtils;

import java.util.Collections;
import java.util.List;

/**
 * Post item showing a title, an excerpt, an image and the attribution bar.
 * The layout mode is picked from the available size and the image's aspect ratio.
 */
public final class PostItemView extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, SectionItemView {
    
    /**
     * Set in bind from the item's language; onLayout uses it to right-align the title.
     */
    private boolean rtl = false;
    FeedItem feedItem;
    /**
     * One of the LayoutMode constants, chosen in onMeasure; onLayout branches on it, so a measure
     * pass must come before each layout.
     */
    int layout;
    /**
     * Copied from the item in bind; when true the flip button is shown and its width is taken from
     * the title's width.
     */
    boolean canShareLink;
    FLStaticTextView title;
    FLStaticTextView excerpt;
    FLMediaViewGroup image;
    View gradient;
    View gradientTopHalf;
    FeedItemSocialBarView attributionItem;
    /**
     * When true, onMeasure picks FULL_BLEED before checking anything else.
     */
    private boolean fullBleed;
    FLChameleonImageView flipButton;
    /**
     * Set in onMeasure when the mode is FULL_BLEED and the view is at least as large as the
     * screen; text then goes beside the image in two half-width columns.
     */
    private boolean wideLayout = false;
    /**
     * Gap in pixels between stacked children, also used as an inset for the flip button and the
     * image attribution.
     */
    private int spacing;
    FLStaticTextView imageAttribution;
    /**
     * Set to true in bind only when the item has an image and an image attribution; measure and
     * layout reserve room for the attribution only when it is set.
     */
    private boolean hasImageAttribution;

    public PostItemView(Context context) {
        super(context);
        // Inflates into this view, so the inflated children are direct children and can be found
        // with findViewById.
        inflate(getContext(), R.layout.item_post, this);

        int itemSpace = getResources().getDimensionPixelSize(R.dimen.item_space);
        setPadding(itemSpace, itemSpace, itemSpace, itemSpace);
        // Padding is applied on all sides, but FULL_BLEED lays the image at 0,0; turning off
        // padding clipping lets it draw over the padding.
        setClipToPadding(false);

        spacing = getResources().getDimensionPixelSize(R.dimen.item_space_mini);
        title = (FLStaticTextView) findViewById(R.id.title);
        
        excerpt = (FLStaticTextView) findViewById(R.id.excerpt);

        image = (FLMediaViewGroup) findViewById(R.id.image);

        gradient = findViewById(R.id.gradient);
        gradientTopHalf = findViewById(R.id.gradient_top_half);
        imageAttribution = (FLStaticTextView) findViewById(R.id.post_image_attribution);

        // Inflated with no parent and then added, so this view measures and lays out the
        // attribution bar like its other children.
        attributionItem = (FeedItemSocialBarView) View.inflate(getContext(), R.layout.attribution_item, null);
        addView(attributionItem);

        flipButton = (FLChameleonImageView) findViewById(R.id.flip_button);
    }

    @Override
    public final void onClick(View view) {
        // bind registers this view as the image's click listener, so taps on the image act as taps
        // on the whole item.
        performClick();
    }

    @Override
    public final boolean onLongClick(View view) {
        return performLongClick();
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.feedItem = feedItem;
        // Computed once per bind and reused in onLayout.
        rtl = FlipboardUtils.getLayoutDirectionForLocale(feedItem.getLanguage()) == View.LAYOUT_DIRECTION_RTL;

        String title = feedItem.getStrippedTitle();
        if (title != null) {
            this.title.setText(title, feedItem.getLanguage());
        } else {
            // INVISIBLE rather than GONE, but the measure and layout code skips any title that is
            // not VISIBLE, so it takes up no space.
            this.title.setVisibility(View.INVISIBLE);
        }

        canShareLink = feedItem.getCanShareLink();

        String excerptText = feedItem.getStrippedExcerptText();
        if (excerptText == null) {
            // Falls back to the primary item's plain text when there is no stripped excerpt.
            excerptText = feedItem.getPrimaryItem().getPlainText();
        }

        if (excerptText != null) {
            // Prefix by source and author
            String byline = SectionCoverHelper.getSourceLabel(feedItem);
            // Drop the source for single-author sections
            if (byline != null && section.isSingleAuthor()) {
                byline = null;
            }
            String authorDisplayName = feedItem.getAuthorDisplayName();
            if (authorDisplayName != null) {
                if (byline == null) {
                    byline = authorDisplayName;
                } else {
                    byline += " / " + authorDisplayName;
                }
            }
            
            if (byline != null) {
                // Example: source "Source", author "Author" and text "Body" give "Source / Author
                // • Body"; in a single-author section this becomes "Author • Body".
                excerptText = byline + " \u2022 " + excerptText;
            }

            this.excerpt.setText(excerptText, feedItem.getLanguage());
        } else {
            this.excerpt.setVisibility(View.INVISIBLE);
        }

        if (feedItem.hasImage()) {
            String attribution = feedItem.getImageAttribution();
            if (attribution != null) {
                hasImageAttribution = true;
                // The attribution is shown upper-cased.
                imageAttribution.setText(attribution.toUpperCase());
                imageAttribution.setVisibility(View.VISIBLE);
            }

            // Asks for up to 4 croppable images; if none come back, the single available image is
            // used instead.
            List<Image> images = feedItem.getCroppableImages(4);
            if (images.size() > 0) {
                image.setImages(images, this, this);
            } else {
                image.setImages(Collections.singletonList(feedItem.getAvailableImage()), this, this);
            }
        } else {
            // GONE makes onMeasure fall through to TEXT_ONLY.
            image.setVisibility(View.GONE);
        }

        attributionItem.bind(section, feedItem);
    }

    @Override
    public final FeedItem getItem() {
        return feedItem;
    }

    @Override
    public final View getView() {
        return this;
    }

    @Override
    public final boolean isActionActive(int action) {
        return false;
    }

    @Override
    public final View getActionView(int action) {
        // Only action 0 is mapped, to the flip button. Any other action returns null, and
        // setActionClickListener then does nothing.
        View result = null;

        switch (action) {
        case 0:
            result = flipButton;
            break;
        }
        return result;
    }

    @Override
    public final void setActionClickListener(int action, OnClickListener clickListener) {
        View actionView = getActionView(action);
        if (actionView != null) {
            actionView.setOnClickListener(clickListener);
        }
    }

    /**
     * Read only in onMeasure, so a change takes effect on the next measure pass.
     */
    public final void setIsFullBleed(boolean fullBleed) {
        this.fullBleed = fullBleed;
    }

    /**
     * Plain int constants rather than an enum; layout holds one of them.
     */
    public static final class LayoutMode {
        public static final int TEXT_ONLY = 1;
        public static final int IMAGE_END = 2;
        public static final int IMAGE_OVERLAY = 3;
        public static final int IMAGE_TOP = 4;
        public static final int FULL_BLEED = 5;

        private static final int[] VALUES = { TEXT_ONLY, IMAGE_END, IMAGE_OVERLAY, IMAGE_TOP, FULL_BLEED };

        protected LayoutMode() {
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Image size is 0 when there is no available image. The IMAGE_END ratio math below divides
        // by these values.
        Image image = feedItem.getAvailableImage();
        int imageWidth = image != null ? image.getOriginal_width() : 0;
        int imageHeight = image != null ? image.getOriginal_height() : 0;

        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Size of the content box inside the padding.
        int width = viewWidth - getPaddingLeft() - getPaddingRight();
        int height = viewHeight - getPaddingTop() - getPaddingBottom();

        float widthDP;
        float heightDP;

        float density = getResources().getDisplayMetrics().density;
        // If density is not positive, pixels are treated as dp so the thresholds below still
        // apply.
        if (density > 0) {
            widthDP = width / density;
            heightDP = height / density;
        } else {
            widthDP = width;
            heightDP = height;
        }

        // Checked in priority order: the full-bleed flag, then a hidden image, then a zero content
        // size, then an image with no size, and finally the aspect-ratio tests.
        if (this.fullBleed) {
            layout = LayoutMode.FULL_BLEED;
            attributionItem.setInverted(true);
        } else if (this.image.getVisibility() != View.VISIBLE) {
            layout = LayoutMode.TEXT_ONLY;
        } else if (width == 0 || height == 0) {
            layout = LayoutMode.TEXT_ONLY;
        } else {
            float dstAspectRatio = (float) width / height;
            Image availableImage = feedItem.getAvailableImage();
            int originalWidth = availableImage != null ? availableImage.getOriginal_width() : 0;
            int originalHeight = availableImage != null ? availableImage.getOriginal_height() : 0;
            if (originalWidth == 0 || originalHeight == 0) {
                layout = LayoutMode.TEXT_ONLY;
            } else {
                // Example: width 600, height 900, image 1200x800 give a scaled height of 400 px,
                // leaving 500 px for text. At density 2 that is 250 dp, which is over 240. The
                // image is landscape and 1200 > 200, so the mode is IMAGE_TOP.
                float scaledImageHeight = (float) originalHeight / originalWidth * width;
                float textHeight = height - scaledImageHeight;
                if ((int) (textHeight / getResources().getDisplayMetrics().density) > 240
                        && originalWidth > originalHeight
                        && originalWidth > width / 3) {
                    layout = LayoutMode.IMAGE_TOP;
                } else {
                    // Image overlay when the view is much wider than the image's aspect ratio
                    float srcAspectRatio = (float) originalWidth / originalHeight;
                    // Example: a 900x300 box has a ratio of 3.0. A square image (ratio 1.0) gives
                    // a factor of 3, which is over 2, so the mode is IMAGE_OVERLAY. An image with
                    // ratio 2.0 gives 1.5, so the mode is IMAGE_END.
                    float scaleDownFactor = srcAspectRatio > 0 ? dstAspectRatio / srcAspectRatio : 0;
                    if (scaleDownFactor > 2) {
                        this.gradientTopHalf.setVisibility(View.VISIBLE);
                        layout = LayoutMode.IMAGE_OVERLAY;
                    } else {
                        layout = LayoutMode.IMAGE_END;
                    }
                }
            }
        }
        
        // wideLayout needs the whole view, padding included, to be at least the screen size. It
        // undoes the inversion set above because the text no longer sits over the image.
        if (viewWidth >= ScreenUtil.getScreenWidth() && viewHeight >= ScreenUtil.getScreenHeight() && layout == LayoutMode.FULL_BLEED) {
            wideLayout = true;
            attributionItem.setInverted(false);
        }

        // Adjust font sizes
        int titleLength = this.feedItem.getTitle() != null ? this.feedItem.getTitle().length() : 0;
        // Example: a 600x400 dp box with an 80-character title gets the normal size, because the
        // title is not under 60 characters. A box exactly 271 dp high also gets the normal size.
        if (widthDP < 300 || heightDP < 271 || titleLength > 100) {
            // Small screen or long title
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.section_post_title_small_tablet));
        } else if (widthDP > 500 && heightDP > 271 && titleLength < 60) {
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.section_post_title_large));
        } else {
            this.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.section_post_title_normal_tablet));
        }

        // Top-aligned image. Let height fit to image aspect ratio.
        if (imageWidth > 0 && layout == LayoutMode.IMAGE_TOP) {
            // IMAGE_TOP: the image gets the exact width and at most 3/5 of the height. After this
            // block, height holds what is left for text, clamped at 0.
            int availableHeightForImage = height;
            if (hasImageAttribution) {
                imageAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));
                availableHeightForImage = Math.max(0, availableHeightForImage - imageAttribution.getMeasuredHeight());
            }
            
            int imageMaxHeight = height * 3 / 5;
            this.image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageMaxHeight, MeasureSpec.AT_MOST));

            // Example: height 1000, attribution 40, image 500 and spacing 8 leave 452 px for the
            // title, attribution bar and excerpt.
            availableHeightForImage = Math.max(0, availableHeightForImage - this.image.getMeasuredHeight() - spacing);
            height = availableHeightForImage;
        }

        // Width left for the title; the info item may get a different width below
        int titleWidth = width;
        if (layout == LayoutMode.IMAGE_OVERLAY) {
            if (hasImageAttribution) {
                // First measure, at full width, only to learn the attribution's height so the
                // image can be made that much shorter.
                imageAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.AT_MOST));
            }
            this.image.measure(MeasureSpec.makeMeasureSpec(width / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height - imageAttribution.getMeasuredHeight(), MeasureSpec.EXACTLY));
            
            // The top-half gradient gets exactly the image's size, because onLayout places both at
            // the same bounds.
            this.gradientTopHalf.measure(MeasureSpec.makeMeasureSpec(this.image.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(this.image.getMeasuredHeight(), MeasureSpec.EXACTLY));
            if (hasImageAttribution) {
                // Measured again at the image's width, keeping the height found above, so it fits
                // under the image.
                imageAttribution.measure(MeasureSpec.makeMeasureSpec(this.image.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageAttribution.getMeasuredHeight(), MeasureSpec.EXACTLY));
            }
            titleWidth -= this.image.getMeasuredWidth() + spacing;
        }

        // Wide layout keeps the title in the left half.
        if (wideLayout) {
            titleWidth = width / 2;
        }

        int infoWidth = titleWidth;
        if (canShareLink) {
            flipButton.setVisibility(View.VISIBLE);
            // Dark styling is used when the button sits over the image, which is FULL_BLEED
            // without wide layout, and IMAGE_OVERLAY.
            boolean dark = !wideLayout
                    && (layout == LayoutMode.FULL_BLEED || layout == LayoutMode.IMAGE_OVERLAY);
            flipButton.setImageResource(R.drawable.action_flip);
            FlipboardUtils.styleChameleonView(flipButton, dark, false);
            if (flipButton != null) {
                flipButton.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                if (layout == LayoutMode.FULL_BLEED) {
                    // The attribution bar is narrowed by the button only in FULL_BLEED. In every
                    // mode the title also loses the button width plus spacing.
                    infoWidth = titleWidth - flipButton.getMeasuredWidth();
                }
                titleWidth -= flipButton.getMeasuredWidth() + spacing;
            }
        }

        switch (layout) {
            case LayoutMode.FULL_BLEED: {
                // FULL_BLEED: the image may use up to 4/5 of the full spec height, padding
                // included. Example: 1000 gives 800.
                int imageMaxHeight = MeasureSpec.getSize(heightMeasureSpec) * 4 / 5;
                int imageBlockHeight = 0;
                if (hasImageAttribution) {
                    // In wide layout the attribution sits below the image in the right column, so
                    // it takes nothing from the image's height. Otherwise it stacks with the image
                    // and does.
                    if (wideLayout) {
                        int w = width / 2 - spacing;
                        imageAttribution.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageMaxHeight, MeasureSpec.AT_MOST));
                    } else {
                        imageAttribution.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(imageMaxHeight, MeasureSpec.AT_MOST));
                        imageBlockHeight = imageAttribution.getMeasuredHeight() + spacing;
                    }
                }
                // The image is given the full view width, not the padded width, to match its
                // placement at 0,0.
                this.image.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(imageMaxHeight - imageBlockHeight, MeasureSpec.AT_MOST));
                imageBlockHeight += this.image.getMeasuredHeight();
                // Fill the remaining space with the info item unless there is extra padding
                int infoItemHeight;
                if (wideLayout) {
                    infoItemHeight = viewHeight - imageBlockHeight - spacing;
                } else {
                    // Without wide layout the title and attribution bar are drawn over the image,
                    // so their room is the image block minus top padding and spacing.
                    infoItemHeight = Math.max(0, imageBlockHeight - getPaddingTop() - spacing);
                }
                if (attributionItem.getVisibility() == View.VISIBLE) {
                    attributionItem.measure(MeasureSpec.makeMeasureSpec(infoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(infoItemHeight, MeasureSpec.AT_MOST));
                    // The attribution bar is measured first, and the title gets what it leaves.
                    infoItemHeight = Math.max(0, infoItemHeight - attributionItem.getMeasuredHeight());
                }
                if (title.getVisibility() == View.VISIBLE) {
                    title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(infoItemHeight, MeasureSpec.AT_MOST));
                }

                if (!wideLayout) {
                    // The gradient covers the title, the attribution bar and six spacings, so the
                    // text over the image stands on a shaded band.
                    int gradientHeight = spacing * 6 + attributionItem.getMeasuredHeight() + title.getMeasuredHeight();
                    gradient.measure(MeasureSpec.makeMeasureSpec(this.image.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(gradientHeight, MeasureSpec.EXACTLY));
                }

                // Height below the image block, used for the excerpt.
                height = viewHeight - imageBlockHeight - spacing;
                break;
            }

            case LayoutMode.IMAGE_OVERLAY:
            case LayoutMode.IMAGE_TOP:
            case LayoutMode.IMAGE_END:
            case LayoutMode.TEXT_ONLY: {
                // The other modes stack the attribution bar and then the title, and subtract each
                // from the height left for the excerpt.
                if (attributionItem != null && attributionItem.getVisibility() != View.GONE) {
                    attributionItem.measure(MeasureSpec.makeMeasureSpec(infoWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    height = Math.max(0, height - attributionItem.getMeasuredHeight());
                }
                if (title.getVisibility() == View.VISIBLE) {
                    title.measure(MeasureSpec.makeMeasureSpec(titleWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    height = Math.max(0, height - title.getMeasuredHeight());
                }
                break;
            }
        }

        // Ensure that we always have some body height for the excerpt
        int bodyHeight = Math.max(0, height - spacing);

        // Image content
        if (layout == LayoutMode.IMAGE_END) {
            // IMAGE_END: the image may use at most half the content width. IMAGE_END is only
            // chosen when the image has non-zero original sizes, so the divisions here have
            // non-zero divisors.
            int imageMaxWidth = width / 2;

            // Render image on the right if possible.
            int scaledImageHeight = imageMaxWidth * imageHeight / imageWidth;
            // Example: width 600 gives a 300 px image. An 800x600 image then scales to 225 px
            // high. With bodyHeight 150 it is too tall, so the width is recomputed as 800*150/600
            // = 200, which is over 120, and the image is drawn at 200x150.
            if (scaledImageHeight > bodyHeight) {
                // Make sure the image isn't too narrow, in that case let it take up all the space
                int availableWidthForImage = (imageWidth * bodyHeight) / imageHeight;
                if (availableWidthForImage > 120) {
                    int w = availableWidthForImage;
                    int h = bodyHeight;
                    int imageAttributionHeight = 0;
                    if (hasImageAttribution) {
                        this.imageAttribution.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
                        imageAttributionHeight = this.imageAttribution.getMeasuredHeight();
                    }
                    this.image.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h - imageAttributionHeight, MeasureSpec.EXACTLY));
                } else {
                    // If the image would be 120 px wide or less, it is measured 0x0 and takes no
                    // space.
                    this.image.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY));
                }
            } else {
                int h = scaledImageHeight;
                if (hasImageAttribution) {
                    // getHeight is the attribution's size from the last layout pass, not from this
                    // measure.
                    h -= imageAttribution.getHeight();
                }

                this.image.measure(MeasureSpec.makeMeasureSpec(imageMaxWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));

                if (hasImageAttribution) {
                    imageAttribution.measure(MeasureSpec.makeMeasureSpec(this.image.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(scaledImageHeight, MeasureSpec.AT_MOST));
                }
            }

            // Set max height and let content take up the full width.
            if (excerpt.getVisibility() == View.VISIBLE) {
                int excerptY = this.image.getMeasuredHeight() + spacing;
                if (hasImageAttribution) {
                    excerptY += imageAttribution.getMeasuredHeight();
                }
                // Passes the text width available beside the image and the y where the image block
                // ends, so the excerpt can flow around the image and use the full width below it.
                excerpt.setWrapArea(FLStaticTextView.WrapPosition.TOP, width - this.image.getMeasuredWidth() - spacing, excerptY);
                excerpt.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(bodyHeight, MeasureSpec.AT_MOST));
            }
        } else if (layout == LayoutMode.IMAGE_OVERLAY) {
            // The excerpt uses only the space left of the overlaid image.
            width -= this.image.getMeasuredWidth() + spacing;
            if (excerpt.getVisibility() == View.VISIBLE) {
                excerpt.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(bodyHeight, MeasureSpec.AT_MOST));
            }
        } else {
            if (wideLayout) {
                // In wide FULL_BLEED the excerpt sits in the right column below the image
                // attribution, so both its width and its height are reduced.
                bodyHeight = hasImageAttribution ? bodyHeight - imageAttribution.getMeasuredHeight() : bodyHeight;
                width -= this.image.getMeasuredWidth() / 2 + spacing;
            }
            if (excerpt.getVisibility() == View.VISIBLE) {
                excerpt.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(bodyHeight, MeasureSpec.AT_MOST));
            }
        }

        // The view always takes the sizes from the specs, whatever mode was chosen.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;

        int x = getPaddingLeft();
        int y = getPaddingTop();

        // IMAGE_TOP: the image goes at the top-left of the padded area, with the attribution
        // right-aligned under it. The text starts one spacing below them.
        if (layout == LayoutMode.IMAGE_TOP) {
            this.image.layout(x, y, x + this.image.getMeasuredWidth(), y + this.image.getMeasuredHeight());
            int imageAttributionTop = y + this.image.getMeasuredHeight();
            if (hasImageAttribution) {
                int imageAttributionLeft = x + this.image.getMeasuredWidth() - this.imageAttribution.getMeasuredWidth();
                this.imageAttribution.layout(imageAttributionLeft, imageAttributionTop, imageAttributionLeft + this.imageAttribution.getMeasuredWidth(), imageAttributionTop + this.imageAttribution.getMeasuredHeight());
                imageAttributionTop += this.imageAttribution.getMeasuredHeight();
            }

            y = imageAttributionTop + spacing;
        }

        if (layout == LayoutMode.FULL_BLEED) {
            // FULL_BLEED text is placed bottom-up: y marks the bottom of the text stack, and each
            // child is placed above the one before.
            this.image.layout(0, 0, this.image.getMeasuredWidth(), this.image.getMeasuredHeight());
            y = this.image.getMeasuredHeight() + spacing + title.getMeasuredHeight() + attributionItem.getMeasuredHeight();

            if (!wideLayout) {
                int gradientTop = image.getMeasuredHeight();
                int gradientHeight = this.gradient.getMeasuredHeight();
                this.gradient.setVisibility(View.VISIBLE);
                this.gradient.layout(0, gradientTop - gradientHeight, this.image.getMeasuredWidth(), gradientTop);
                // Without wide layout the text stack ends one spacing above the image's bottom
                // edge, over the gradient.
                y =  gradientTop - spacing;
            }
            // Share button
            if (canShareLink && flipButton != null) {
                int buttonX = width - getPaddingRight() - flipButton.getMeasuredWidth();
                int buttonY = y - title.getMeasuredHeight() + spacing;

                // Shift left when we're wide
                if (wideLayout) {
                    // Example: width 1200, right padding 24, button 48 and spacing 8 give buttonX
                    // 1128, which moves left to 1128 - (564 + 24 + 8) = 532.
                    buttonX -= buttonX / 2 + getPaddingRight() + spacing;
                }

                flipButton.layout(buttonX, buttonY, buttonX + flipButton.getMeasuredWidth(), buttonY + flipButton.getMeasuredHeight());
            }

            y -= attributionItem.getMeasuredHeight();
            attributionItem.layout(x, y, x + attributionItem.getMeasuredWidth(), y + attributionItem.getMeasuredHeight());

            if (hasImageAttribution) {
                // Right-aligned to the image edge, inset by spacing. Without wide layout it shares
                // the attribution bar's top, and the title moves up by its height. In wide layout
                // it sits below the image, no further left than half the image width.
                int imageAttributionLeft = image.getMeasuredWidth() - this.imageAttribution.getMeasuredWidth() - spacing;
                int imageAttributionTop = y;
                if (wideLayout) {
                    imageAttributionLeft = Math.max(image.getMeasuredWidth() / 2, imageAttributionLeft);
                    imageAttributionTop = image.getMeasuredHeight() + spacing;
                }
                this.imageAttribution.layout(imageAttributionLeft, imageAttributionTop, imageAttributionLeft + this.imageAttribution.getMeasuredWidth(), imageAttributionTop + this.imageAttribution.getMeasuredHeight());
                if (!wideLayout) {
                    y -= this.imageAttribution.getMeasuredHeight();
                }
            }

            // Title
            if (title.getVisibility() == View.VISIBLE) {
                int textX = x;
                int textY = y - title.getMeasuredHeight();

                if (rtl) {
                    textX = width - getPaddingRight() - title.getMeasuredWidth();
                }

                title.layout(textX, textY, textX + title.getMeasuredWidth(), textY + title.getMeasuredHeight());
                if (wideLayout) {
                    // Wide layout puts the title below the image, so it is drawn in black.
                    // Otherwise it sits over the gradient and is drawn in white.
                    title.setTextColor(ContextCompat.getColor(getContext(), R.color.black));
                } else {
                    title.setTextColor(ContextCompat.getColor(getContext(), R.color.white));
                }
            }

            // Resets y to the image's bottom, so after the spacing below, the excerpt starts under
            // the image.
            y = this.image.getMeasuredHeight();
        } else {

            // Share button
            if (canShareLink && flipButton != null) {
                // In overlay mode the button is inset by spacing from the top-right corner, over
                // the image. Otherwise it is right-aligned at the title row.
                if (this.layout == LayoutMode.IMAGE_OVERLAY) {
                    int buttonX = width - getPaddingRight() - spacing;
                    int buttonY = y + spacing;
                    flipButton.layout(buttonX - flipButton.getMeasuredWidth(), buttonY, buttonX, buttonY + flipButton.getMeasuredHeight());
                } else {
                    int buttonX = width - getPaddingRight() - flipButton.getMeasuredWidth();
                    flipButton.layout(buttonX, y, buttonX + flipButton.getMeasuredWidth(), y + flipButton.getMeasuredHeight());
                }
            }

            // Title
            if (title.getVisibility() == View.VISIBLE) {
                int textX = x;
                if (rtl) {
                    // In RTL the title is right-aligned, leaving room for the flip button and
                    // spacing.
                    textX = width - getPaddingRight() - flipButton.getMeasuredWidth() - spacing - title.getMeasuredWidth();
                }

                title.layout(textX, y, textX + title.getMeasuredWidth(), y + title.getMeasuredHeight());
                y += title.getMeasuredHeight();
            }

            // Info item
            attributionItem.layout(x, y, x + attributionItem.getMeasuredWidth(), y + attributionItem.getMeasuredHeight());
            y += attributionItem.getMeasuredHeight();

            // The full-bleed gradient is hidden in every other mode.
            gradient.setVisibility(View.INVISIBLE);
        }

        y += spacing;

        if (layout == LayoutMode.IMAGE_END) {
            // Align image right
            int imageX = width - getPaddingRight() - image.getMeasuredWidth();

            int imageY = y;
            // The image goes on the right, or on the left when the item's language is
            // right-to-left.
            if (FlipboardUtils.getLayoutDirectionForLocale(feedItem.getLanguage()) == View.LAYOUT_DIRECTION_RTL) {
                image.layout(x, imageY, x + image.getMeasuredWidth(), imageY + image.getMeasuredHeight());
            } else {
                image.layout(imageX, imageY, imageX + image.getMeasuredWidth(), imageY + image.getMeasuredHeight());
            }

            // Render image attribution under image
            int imageAttributionLeft = imageX + image.getMeasuredWidth() - this.imageAttribution.getMeasuredWidth();
            this.imageAttribution.layout(imageAttributionLeft, y + image.getMeasuredHeight(), imageAttributionLeft + this.imageAttribution.getMeasuredWidth(), y + image.getMeasuredHeight() + this.imageAttribution.getMeasuredHeight());
        } else if (layout == LayoutMode.IMAGE_OVERLAY) {
            // Overlay: the image and its top-half gradient share the same top-right bounds, with
            // the attribution directly beneath them.
            int imageX = width - getPaddingRight();
            int imageY = getPaddingTop();
            int imageAttributionTop = imageY + image.getMeasuredHeight();
            this.image.layout(imageX - this.image.getMeasuredWidth(), imageY, imageX, imageAttributionTop);
            this.gradientTopHalf.layout(imageX - this.image.getMeasuredWidth(), imageY, imageX, imageAttributionTop);
            this.imageAttribution.layout(imageX - this.imageAttribution.getMeasuredWidth(), imageAttributionTop, r, imageAttributionTop + this.imageAttribution.getMeasuredHeight());
        }

        if (excerpt.getVisibility() == View.VISIBLE) {
            // Wide FULL_BLEED moves the excerpt into the right column and below the image
            // attribution, matching the reduced width and height measured earlier.
            if (wideLayout && layout == LayoutMode.FULL_BLEED) {
                x += width / 2;
                if (hasImageAttribution) {
                    y += imageAttribution.getMeasuredHeight() + spacing;
                }
            }
            // Aligned to the left
            excerpt.layout(x, y, x + excerpt.getMeasuredWidth(), y + excerpt.getMeasuredHeight());
        }
    }
}
