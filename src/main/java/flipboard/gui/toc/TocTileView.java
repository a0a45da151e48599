/*
 * Shows one table-of-contents tile for a section: a cover image in an FLMediaView, a gradient,
 * white text overlays and a border. setupViews builds the child views before loadItem binds the
 * container's tocItem, because binding writes into those views. bindContent starts an image load
 * only while the tile is visible, with the tile itself as the Rx observer: a loaded image posts
 * container.onTileLoaded, and a failure falls back to bindFallback, which draws a sign-in, empty
 * or text-only tile. setActive sets the visible and cleared flags that bindContent also reads,
 * loading the image when the tile is shown and swapping in a blank media view when it is hidden.
 */
package flipboard.gui.toc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import rx.Observer;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.activation.Activatable;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;

public class TocTileView extends ViewGroup implements Observer, Activatable {
    /**
     * Placeholder backgrounds for tiles that have an item but no image, picked by gradientIndex in
     * bindFallback.
     */
    public static final int[] placeholderColors = {R.color.toc_tile_placeholder_1, R.color.toc_tile_placeholder_2,
            R.color.toc_tile_placeholder_3, R.color.toc_tile_placeholder_4};
    /**
     * Static, so every tile shares this counter and tiles that ask for an index in turn get
     * successive placeholder colors.
     */
    private static int nextGradientIndex = 0;
    /**
     * Background choices used when the constructor receives a negative backgroundRes.
     */
    private static final int[] grayColors = {
            R.color.gray30,
            R.color.gray35,
            R.color.gray40,
    };
    FeedItem feedItem;
    protected View borderView;
    protected View gradientView;
    protected FLStaticTextView messageView;
    protected FLStaticTextView titleView;
    protected FLStaticTextView bylineView;
    protected FLMediaView mediaView;
    protected int backgroundRes;
    protected boolean topGradient;
    protected int gradientIndex;
    protected int serviceTileColor;
    TocTileContainer container;
    /**
     * Starts true so that the first setActive(true) starts an image load.
     */
    private boolean cleared = true;
    /**
     * Written by setActive and read by bindContent. The constructor runs before any setActive
     * call, so a new tile starts no load of its own.
     */
    private boolean visible;

    /**
     * A negative backgroundRes means a random gray; a negative gradientIndex is resolved later, on
     * first use.
     */
    TocTileView(TocTileContainer container, int gradientIndex, int backgroundRes, boolean topGradient, boolean isMagazineTile) {
        super(container.getContext());
        this.gradientIndex = gradientIndex;
        this.backgroundRes = backgroundRes < 0 ? getRandomGray() : backgroundRes;
        this.topGradient = topGradient;
        this.container = container;
        // A ViewGroup does not draw itself by default; this turns its own drawing back on.
        setWillNotDraw(false);
        setupViews(isMagazineTile);
        if (titleView != null) {
            titleView.setText(container.section.getTitle());
        }
        loadItem();
    }

    TocTileView(TocTileContainer container, int gradientIndex, int backgroundRes, boolean isMagazineTile) {
        this(container, gradientIndex, backgroundRes, true, isMagazineTile);
    }

    /**
     * Hands out 0, 1, 2, 3 and then wraps to 0, matching the length of placeholderColors.
     */
    private static int getNextGradientIndex() {
        int index = nextGradientIndex;
        nextGradientIndex++;
        if (nextGradientIndex >= placeholderColors.length) {
            nextGradientIndex = 0;
        }
        return index;
    }

    private static int getRandomGray() {
        // Math.random() is in [0, 1), so with three grays the index is 0, 1 or 2.
        return grayColors[(int) (Math.random() * grayColors.length)];
    }

    @Override
    public void onNext(Object value) {
        post(new Runnable() {
            @Override
            public void run() {
                container.onTileLoaded(TocTileView.this);
            }
        });
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // A failed image load shows the text fallback instead.
        bindFallback();
    }

    /**
     * Children are added in drawing order: media at the bottom, then the gradient and text, and
     * the border last so it draws over everything.
     */
    protected void setupViews(boolean isMagazineTile) {
        Context c = getContext();
        mediaView = new FLMediaView(getContext());
        mediaView.setBackgroundResource(backgroundRes);
        addView(mediaView);
        gradientView = new View(c);
        gradientView.setBackgroundResource(topGradient ? R.drawable.top_text_gradient : R.drawable.bottom_text_gradient);
        addView(gradientView);

        // The title view exists only when the container allows dragging, which is why later code
        // checks titleView for null.
        if (container.allowsDragging()) {
            titleView = new FLStaticTextView(c, null);
            titleView.setTypeface(FlipboardManager.getInstance().getMediumTypeface());
            titleView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            titleView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toc_tile_title_size));
            titleView.setTextColor(Color.WHITE);
            titleView.setMaxLines(2);
            // Text is inset 12 dp on the leading side and 20 dp on the trailing side; the values
            // swap for mirrored layouts.
            int paddingRight = 20, paddingLeft = 12;
            if (FlipboardUtils.shouldMirrorLayout()) {
                titleView.setRtlAlignment(true);
                paddingLeft = 20;
                paddingRight = 12;
            }
            titleView.setPadding(
                    ScreenUtil.dpToPx(paddingLeft, c),
                    ScreenUtil.dpToPx(8, c),
                    ScreenUtil.dpToPx(paddingRight, c),
                    ScreenUtil.dpToPx(0, c)
            );
            addView(titleView);
        }

        // The byline view exists only when the section meta has an author display name.
        if (container.section.getMeta().getAuthorDisplayName() != null) {
            bylineView = new FLStaticTextView(c, null);
            bylineView.setTypeface(FlipboardManager.getInstance().getMediumTypeface());
            bylineView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            bylineView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toc_tile_message_size));
            bylineView.setMaxLines(getResources().getInteger(R.integer.max_toc_message_lines));
            bylineView.setTextColor(Color.WHITE);
            int paddingRight = 20, paddingLeft = 12;
            if (FlipboardUtils.shouldMirrorLayout()) {
                bylineView.setRtlAlignment(true);
                paddingLeft = 20;
                paddingRight = 12;
            }
            bylineView.setPadding(
                    ScreenUtil.dpToPx(paddingLeft, c),
                    ScreenUtil.dpToPx(0, c),
                    ScreenUtil.dpToPx(paddingRight, c),
                    ScreenUtil.dpToPx(0, c)
            );
            addView(bylineView);
        }

        messageView = new FLStaticTextView(c, null);
        messageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        messageView.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.toc_tile_message_size));
        messageView.setMaxLines(getResources().getInteger(R.integer.max_toc_message_lines));
        messageView.setTextColor(Color.WHITE);
        int paddingRight = 20, paddingLeft = 12;
        if (FlipboardUtils.shouldMirrorLayout()) {
            messageView.setRtlAlignment(true);
            paddingLeft = 20;
            paddingRight = 12;
        }
        messageView.setPadding(
                ScreenUtil.dpToPx(paddingLeft, c),
                ScreenUtil.dpToPx(8, c),
                ScreenUtil.dpToPx(paddingRight, c),
                ScreenUtil.dpToPx(8, c)
        );
        addView(messageView);

        borderView = new View(c);
        borderView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        borderView.setBackgroundResource(R.drawable.tile_border_default);
        addView(borderView);
    }

    protected void loadItem() {
        // tocItem may be null, which makes bindContent go to the empty-tile branch of
        // bindFallback.
        feedItem = container.tocItem;
        bindContent();
    }

    public int getGradientIndex() {
        // Lazily takes the next shared index on first call; later calls return the same value.
        if (gradientIndex < 0) {
            gradientIndex = getNextGradientIndex();
        }
        return gradientIndex;
    }

    protected final void bindContent() {
        // Without an image URL the tile shows text only, through bindFallback.
        final String imageURL = feedItem == null ? null : feedItem.getImageUrl();
        if (imageURL != null) {
            if (visible) {
                int width = container.getWidth();
                int height = container.getHeight();
                // With a laid-out container the load is observed: onNext or onError will fire, and
                // the subscription is bound to this view's lifecycle. Otherwise the image is
                // loaded with no callback.
                if (width > 0 && height > 0) {
                    ImageManager.createBuilder(getContext())
                            .load(feedItem.getAvailableImage())
                            .observeIntoMediaView(mediaView)
                            .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                            .subscribe(this);
                } else {
                    ImageManager.createBuilder(getContext())
                            .load(feedItem.getAvailableImage())
                            .loadIntoMediaView(mediaView);
                }
            }
            if (gradientView != null) {
                gradientView.setVisibility(VISIBLE);
            }
            // The image stands in for the message, so any old message text is cleared.
            messageView.setText("");
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
            if (bylineView != null) {
                bylineView.setText(Formatter.format(getResources().getString(R.string.toc_magazine_byline), container.section.getMeta().getAuthorDisplayName()));
            }
        } else {
            bindFallback();
        }
    }

    /**
     * Picks one of three layouts: a sign-in tile when the service is known but the user has no
     * account for it, an empty tile when there is no item, or a colored placeholder with the
     * item's title.
     */
    private void bindFallback() {
        if (gradientView != null) {
            gradientView.setVisibility(View.GONE);
        }

        String serviceID = container.section.tocSection.getRemoteid();
        if (FlipboardManager.getInstance().isConfigServiceKnown(serviceID) &&
                !FlipboardManager.getInstance().getCurrentUser().hasAccountForService(serviceID)) {
            ConfigService tileService = FlipboardManager.getInstance().getConfigService(String.valueOf(container.section.tocSection.getRemoteid()));
            // tocServiceTileColor is stored without a leading '#'; Color.parseColor throws
            // IllegalArgumentException if the result is not a valid color.
            serviceTileColor = tileService.tocServiceTileColor != null ? Color.parseColor("#" + tileService.tocServiceTileColor)
                    : android.support.v4.content.ContextCompat.getColor(getContext(), R.color.no_content_tile_background);
            mediaView.setBackgroundColor(serviceTileColor);
            String signInText = tileService.tocSignInText();
            if (signInText != null) {
                messageView.setText(signInText);
            } else {
                messageView.setText(getContext().getString(R.string.toc_sign_in_button_description));
            }
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
        } else if (feedItem == null) {
            mediaView.setBackgroundResource(backgroundRes);
            messageView.setTextColorResource(R.color.no_content_tile_text);
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
            // Shows no message while the section is still loading or refreshing, so an empty tile
            // does not report "no items" too soon.
            if (container.section.inProgress.get() || container.section.isRefreshing()) {
                messageView.setText("");
            } else if (container.section.getMeta().getNoItemsText() != null) {
                // if there is a specified empty text for this service use that or a default error
                messageView.setText(container.section.getMeta().getNoItemsText());
            } else {
                messageView.setText(R.string.toc_no_items_error_msg);
            }
        } else {
            if (gradientIndex < 0) {
                gradientIndex = getNextGradientIndex();
            }
            mediaView.setBackgroundResource(placeholderColors[gradientIndex]);
            if (titleView != null) {
                titleView.setText(container.section.getTitle());
            }
            String pickTitle = SectionCoverHelper.pickTitle(feedItem);
            if (pickTitle != null) {
                ScreenUtil.prepareText(pickTitle);
                messageView.setText(pickTitle);
                messageView.setVisibility(View.VISIBLE);
            } else {
                messageView.setVisibility(View.INVISIBLE);
            }
            if (bylineView != null) {
                bylineView.setText(container.section.getMeta().getAuthorDisplayName());
            }
            // No image callback fires on this path, so the container is told after a 100 ms delay
            // that the tile is ready.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    container.onTileLoaded(TocTileView.this);
                }
            }, 100);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The media view takes the tile's full size, as given by the parent's specs.
        mediaView.measure(widthMeasureSpec, heightMeasureSpec);
        if (gradientView != null) {
            // The gradient covers half the tile: a 400 px tall tile gets a gradient exactly 200 px
            // tall.
            gradientView.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height / 2, MeasureSpec.EXACTLY));
        }
        if (titleView != null) {
            titleView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        }
        if (bylineView != null) {
            bylineView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));

        }
        // messageView is measured whether or not titleView exists. Without a title it may use
        // the full height.
        if (messageView != null) {
            // Example: on a 400 px tile with a 60 px title, the message may use at most 340 px.
            int textHeight = height - (titleView != null ? titleView.getMeasuredHeight() : 0);

            messageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(textHeight, MeasureSpec.AT_MOST));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mediaView.layout(0, 0, r - l, b - t);
        if (gradientView != null) {
            // A top gradient sits at the top edge; otherwise it fills the lower half, so for a 400
            // px tile it spans 200 to 400.
            if (topGradient) {
                gradientView.layout(0, 0, gradientView.getMeasuredWidth(), gradientView.getMeasuredHeight());
            } else {
                int height = b - t;
                int offset = height / 2;
                gradientView.layout(0, offset, gradientView.getMeasuredWidth(), offset + gradientView.getMeasuredHeight());
            }
        }
        int offset = 0;
        if (titleView != null) {
            int left, right;
            // In a mirrored layout each text view is right-aligned against the tile's right edge.
            if (FlipboardUtils.shouldMirrorLayout()) {
                left = getWidth() - titleView.getMeasuredWidth();
                right = getWidth();
            } else {
                left = getPaddingLeft();
                right = left + titleView.getMeasuredWidth();
            }
            titleView.layout(left, 0, right, titleView.getMeasuredHeight());
            // The byline is placed directly under the title, or at the top when there is no title.
            offset += titleView.getMeasuredHeight();
        }
        if (bylineView != null) {
            int left, right;
            if (FlipboardUtils.shouldMirrorLayout()) {
                left = getWidth() - bylineView.getMeasuredWidth();
                right = getWidth();
            } else {
                left = 0;
                right = bylineView.getMeasuredWidth();
            }
            bylineView.layout(left, offset, right, offset + bylineView.getMeasuredHeight());
        }
        if (messageView != null) {
            int left, right;
            if (FlipboardUtils.shouldMirrorLayout()) {
                left = getWidth() - messageView.getMeasuredWidth();
                right = getWidth();
            } else {
                left = 0;
                right = messageView.getMeasuredWidth();
            }
            // b is in parent coordinates, so the tile's own height is b - t. The message is placed
            // at that height minus its own, which lines up with the bottom edge.
            messageView.layout(left, (b - t) - messageView.getMeasuredHeight(), right, b - t);
        }
        if (borderView != null) {
            // The border is laid out last over the full tile, matching its place on top of the
            // drawing order.
            borderView.layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public final boolean setActive(boolean shouldActivate) {
        // Returns the requested state unchanged after recording it.
        visible = shouldActivate;
        if (shouldActivate) {
            // Loads only once per cleared period, so repeated activations do not start duplicate
            // loads. This subscription is bound to mediaView rather than to the tile.
            if (cleared) {
                cleared = false;
                final String imageURL = feedItem == null ? null : feedItem.getImageUrl();
                if (imageURL != null) {
                    ImageManager.createBuilder(getContext())
                            .load(feedItem.getAvailableImage())
                            .observeIntoMediaView(mediaView)
                            .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(mediaView))
                            .subscribe(this);
                }
            }
        } else if (!cleared) {
            // On deactivation the media view holding the image is replaced by a fresh one that
            // keeps only the old background. Index 0 keeps the new view below the gradient, text
            // and border. View hierarchy changes like this must happen on the UI thread.
            cleared = true;
            // swap in a fresh media view that only keeps the old background
            FlipboardUtils.checkUiThread("TileView:doClear");
            Drawable oldBackground = mediaView.getBackground();
            removeView(mediaView);
            mediaView = new FLMediaView(getContext());
            mediaView.setBackground(oldBackground);
            addView(mediaView, 0);
        }
        return shouldActivate;
    }
}
