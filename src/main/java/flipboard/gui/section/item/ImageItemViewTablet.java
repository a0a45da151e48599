/*
 * Renders one feed item on a tablet as an image that fills the whole padded area, with the title,
 * a clickable source label and an attribution stacked over its bottom edge on a gradient. bind
 * fills the children from the item and section and adds a video indicator for video items.
 * onMeasure may swap the attribution for a compact one at narrow widths, then sizes the children,
 * and onLayout stacks the text upward from the bottom. Clicks on the image or video button become
 * clicks on the card. The card exposes no actions and is never highlighted.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.AttributionItem;
import flipboard.gui.section.AttributionSmall;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.Section;
import flipboard.util.ImageManager;

public class ImageItemViewTablet extends ViewGroup implements View.OnClickListener, View.OnLongClickListener,
        SectionItemView {
    /**
     * Used to inset the attribution from the padded edges and to indent the title and source label
     * a further step.
     */
    private final int itemSpaceMini = getResources().getDimensionPixelSize(R.dimen.item_space_mini);

    FLMediaView mediaView;
    FLStaticTextView title;
    FLTextView siteAttributionView;
    AttributionItem attributionView;
    ImageButton videoIndicatorButton;
    private View gradientView;
    /**
     * Set once the compact attribution has replaced the inflated one. It is never cleared, so the
     * swap happens at most once per view, even if the view later widens.
     */
    private boolean smallAttributionAdded;

    FeedItem feedItem;
    private Section section;

    public ImageItemViewTablet(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);

        // The context must be an Activity, because the view registers itself for the context menu
        // just before this. Each child is looked up by id, so the layout has to supply all of
        // them.
        mediaView = (FLMediaView) findViewById(R.id.image);
        mediaView.setOnClickListener(this);
        mediaView.setOnLongClickListener(this);
        title = (FLStaticTextView) findViewById(R.id.title);
        siteAttributionView = (FLTextView) findViewById(R.id.item_image_tablet_site_attribution);
        attributionView = (AttributionItem) findViewById(R.id.attribution);
        gradientView = findViewById(R.id.gradient);
    }

    @Override
    public final void bind(Section section, FeedItem feedItem) {
        this.feedItem = feedItem;
        this.section = section;

        setTag(feedItem);

        // Like the phone card, a video item gets an indicator button; any earlier one is removed first.
        if (videoIndicatorButton != null) {
            removeView(videoIndicatorButton);
            videoIndicatorButton = null;
        }
        if (feedItem.isVideo()) {
            videoIndicatorButton = new ImageButton(getContext());
            videoIndicatorButton.setBackground(null);
            videoIndicatorButton.setImageResource(R.drawable.video_indicator);
            // Only clicks are forwarded from this button; it has no long-click listener.
            videoIndicatorButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performClick();
                }
            });
            addView(videoIndicatorButton);
        }

        // An item without a loadable image URL gets the dark gray placeholder color instead.
        Image image = feedItem.getAvailableImage();
        if (image != null && image.hasValidUrl()) {
            ImageManager.createBuilder(getContext())
                    .placeholder(R.color.gray_dark)
                    .load(image).loadIntoMediaView(mediaView);
        } else {
            mediaView.setImageResource(R.color.gray_dark);
        }

        String text = feedItem.getStrippedTitle();
        // Visibility is reset on every bind, since an earlier bind may have hidden the title.
        title.setVisibility(VISIBLE);
        if (text != null) {
            title.setText(text);
        } else if ((text = SectionCoverHelper.pickTitle(feedItem)) != null) {
            title.setText(text);
        } else {
            // No title is available, so it is hidden until a later bind provides one.
            title.setVisibility(GONE);
        }

        // Only a null source label hides the site label.
        text = SectionCoverHelper.getSourceLabel(feedItem);
        if (text != null) {
            siteAttributionView.setVisibility(View.VISIBLE);
            siteAttributionView.setText(text);
            siteAttributionView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(feedItem.getSourceURL()));
                    getContext().startActivity(intent);
                }
            });
        } else {
            siteAttributionView.setVisibility(View.GONE);
        }

        // This binds whichever attribution view is current, which is the compact one if onMeasure
        // has already swapped it in.
        attributionView.bind(section, feedItem);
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
     * The tablet card exposes no action views, ignores action listeners, and reports every action
     * inactive and the card never highlighted.
     */
    @Override
    public final View getActionView(int index) {
        return null;
    }

    @Override
    public final void setActionClickListener(int index, OnClickListener listener) {
    }

    @Override
    public final boolean isActionActive(int index) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Narrow views swap in the compact attribution once
        int widthDp = (int) (width / getResources().getDisplayMetrics().density);
        // Example: 540 px at density 2 is 270 dp, below 300, so the swap happens. The new view
        // takes the same id and is bound to the current section and item, so bind must run before
        // the first measure.
        if (widthDp < 300) {
            if (!smallAttributionAdded) {
                removeView((View) attributionView);
                attributionView = new AttributionSmall(getContext());
                attributionView.setId(R.id.attribution);
                attributionView.bind(section, feedItem);
                addView((View) attributionView);
                smallAttributionAdded = true;
            }
        }

        int widthWithPadding = width - getPaddingLeft() - getPaddingRight();
        int heightWithPadding = height - getPaddingTop() - getPaddingBottom();
        // Text height is the padded height less twice the bottom padding again; text width is the
        // padded width less itemSpaceMini on each side. Example: an 800 px height with 16 px
        // padding all round gives 768, then 736 for text.
        int textHeight = heightWithPadding - getPaddingBottom() * 2;
        int textWidth = widthWithPadding - itemSpaceMini * 2;

        // The attribution always uses its inverted styling, since it sits over the image.
        attributionView.setInverted(true);

        int attributionWidth = widthWithPadding - itemSpaceMini * 2;
        int attributionHeight = heightWithPadding - itemSpaceMini * 2;
        mediaView.measure(MeasureSpec.makeMeasureSpec(widthWithPadding, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightWithPadding, MeasureSpec.EXACTLY));
        attributionView.measure(MeasureSpec.makeMeasureSpec(attributionWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(attributionHeight, MeasureSpec.AT_MOST));
        if (siteAttributionView.getVisibility() == View.VISIBLE) {
            siteAttributionView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
            // The site label's height comes out of the title's budget, so with the 736 above and a
            // 40 px label the title gets at most 696.
            textHeight -= siteAttributionView.getMeasuredHeight();
        }
        if (title.getVisibility() == View.VISIBLE) {
            title.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
            // The gradient is 1.5 times the combined height of the attribution, site label and
            // title, and it is measured only when the title is visible.
            gradientView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                    (int) ((attributionView.getMeasuredHeight() + siteAttributionView.getMeasuredHeight() + title.getMeasuredHeight()) * 1.5),
                    MeasureSpec.EXACTLY));
        }

        if (videoIndicatorButton != null) {
            videoIndicatorButton.measure(MeasureSpec.makeMeasureSpec(widthWithPadding, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(heightWithPadding, MeasureSpec.AT_MOST));
        }

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        // bottom is in this view's own coordinates: the padded bottom edge.
        int bottom = b - t - getPaddingBottom();
        mediaView.layout(left, top, left + mediaView.getMeasuredWidth(), top + mediaView.getMeasuredHeight());

        // The attribution sits itemSpaceMini in from the left padding and up from the bottom
        // padding. The site label and title stack above it, indented by a further itemSpaceMini.
        int attributionLeft = left + itemSpaceMini;
        int attributionBottom = bottom - itemSpaceMini;
        attributionView.layout(attributionLeft, attributionBottom - attributionView.getMeasuredHeight(),
                attributionLeft + attributionView.getMeasuredWidth(), attributionBottom);
        int textLeft = attributionLeft + itemSpaceMini;
        int textBottom = attributionBottom - attributionView.getMeasuredHeight();
        if (siteAttributionView.getVisibility() == View.VISIBLE) {
            siteAttributionView.layout(textLeft, textBottom - siteAttributionView.getMeasuredHeight(),
                    textLeft + siteAttributionView.getMeasuredWidth(), textBottom);
            // Moving textBottom up puts the title directly above the site label, or directly above
            // the attribution when the label is hidden.
            textBottom -= siteAttributionView.getMeasuredHeight();
        }
        if (title.getVisibility() == View.VISIBLE) {
            title.layout(textLeft, textBottom - title.getMeasuredHeight(), textLeft + title.getMeasuredWidth(), textBottom);
        }

        // The gradient ends at the image's bottom edge, behind the stacked text.
        if (gradientView.getVisibility() == VISIBLE) {
            gradientView.layout(0, mediaView.getBottom() - gradientView.getMeasuredHeight(), gradientView.getMeasuredWidth(), mediaView.getBottom());
        }

        if (videoIndicatorButton != null) {
            // As on the phone card, the indicator is centered on the image, with the horizontal
            // position measured from x = 0.
            int viLeft = (mediaView.getMeasuredWidth() / 2 - videoIndicatorButton.getMeasuredWidth() / 2);
            int viTop = (mediaView.getTop() + (mediaView.getMeasuredHeight() / 2 - videoIndicatorButton
                    .getMeasuredHeight() / 2));
            videoIndicatorButton.layout(viLeft, viTop, viLeft + videoIndicatorButton.getMeasuredWidth(), viTop
                    + videoIndicatorButton.getMeasuredHeight());
        }
    }

    /**
     * Clicks and long clicks on the image are re-raised on the card itself, so listeners set on
     * this view receive them.
     */
    @Override
    public void onClick(View v) {
        performClick();
    }

    @Override
    public boolean onLongClick(View view) {
        return performLongClick();
    }
}
