/*
 * A square grid tile for one Section that observes the section to show its title and either a
 * sign-in prompt, the latest item's image, or that item's title. setSection stores the section,
 * subscribes the tile to its updates and calls updateViews, which rebuilds every view from the
 * section's current state. Section updates toggle a loading spinner on the UI thread, and the end
 * of an update redraws the tile. Hovering fades in a lazily inflated overlay tinted from the
 * latest item's image, listing up to three item titles loaded in the background. Observation stops
 * when the tile is detached, even temporarily.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.ListFlattener;
import flipboard.util.ImageManager;

import java.util.List;

public class TocGridTile extends FrameLayout implements Observer {
    /**
     * Drawable resource drawn in the image area until a real image loads; it must be set before
     * setSection, since updateViews reads it.
     */
    public int placeholderColorRes;

    @BindView(R.id.toc_grid_tile_title)
    public TextView titleTextView;

    @BindView(R.id.toc_grid_tile_image)
    public FLMediaView imageView;

    @BindView(R.id.toc_grid_tile_subtitle)
    public FLStaticTextView subtitleTextView;

    @BindView(R.id.toc_grid_tile_gradient_overlay)
    public View gradientOverlayView;

    @BindView(R.id.toc_grid_tile_spinner)
    public ProgressBar spinnerView;

    // Title text views shown inside the hover views
    @BindViews({R.id.toc_grid_tile_hover_title_1, R.id.toc_grid_tile_hover_title_2, R.id.toc_grid_tile_hover_title_3})
    public FLStaticTextView[] hoverTitleTextViews;
    /**
     * Stub holding the hover overlay; it is inflated the first time showHoverViews runs.
     */
    @BindView(R.id.toc_grid_tile_hover_views_stub)
    public ViewStub hoverViewsStub;

    // Views that are inflated dynamically to display item titles
    // when the tile is hovered over
    public View hoverViews;

    /**
     * Section currently shown; it is replaced when the tile is bound to another section.
     */
    Section section;

    /**
     * Kept as fields so each section event posts the same prepared runnable rather than making a
     * new one.
     */
    private Runnable showSpinnerRunnable;
    private Runnable hideSpinnerRunnable;

    public TocGridTile(Context context) {
        super(context);
    }

    public TocGridTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TocGridTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
        // Gradient over the image, built from the gradient_base color, so text drawn on images
        // stays readable.
        gradientOverlayView.setBackground(SectionCoverHelper.getGradientDrawable(ContextCompat.getColor(getContext(), R.color.gradient_base), 48));
        showSpinnerRunnable = new Runnable() {
            @Override
            public void run() {
                spinnerView.setVisibility(VISIBLE);
            }
        };
        hideSpinnerRunnable = new Runnable() {
            @Override
            public void run() {
                // Hiding the spinner also redraws the tile so it reflects what the finished update
                // loaded.
                spinnerView.setVisibility(GONE);
                updateViews();
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The spinner is tinted white only on Lollipop and newer.
            spinnerView.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(Color.WHITE));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces the height to match the width, so a 300px-wide slot gives a 300x300 tile whatever
        // height the parent offers.
        int size = MeasureSpec.getSize(widthMeasureSpec);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
    }


    public void setSection(Section section) {
        this.section = section;
        // Each call adds this tile as an observer; removal happens only on detach.
        section.addObserver(this);
        updateViews();
    }

    final void updateViews() {
        // Clears the media view first, since a tile can be rebound and must not keep the previous
        // section's image.
        imageView.reset();

        // The section's remote id is used as a service id to decide whether to show a sign-in
        // prompt.
        final String serviceId = section.tocSection.getRemoteid();
        CharSequence title = section.getDisplayTitle();
        titleTextView.setText(section.isTopic() ? SectionCoverHelper.hashtagText(title) : title);
        // A known service the user is not signed in to gets a colored sign-in tile instead of
        // content.
        if (FlipboardManager.getInstance().isConfigServiceKnown(serviceId) && !FlipboardManager.getInstance().getCurrentUser().hasAccountForService(serviceId)) {
            // Show "sign in" instead of image
            gradientOverlayView.setVisibility(VISIBLE);
            ConfigService configService = FlipboardManager.getInstance().getConfigService(String.valueOf(section.tocSection.getRemoteid()));
            int color;
            if (configService.tocServiceTileColor != null) {
                // The config color is a hex string without "#", so "336699" becomes "#336699";
                // parseColor throws on malformed text.
                color = Color.parseColor("#" + configService.tocServiceTileColor);
            } else {
                color = ContextCompat.getColor(getContext(), R.color.no_content_tile_background);
            }
            setBackgroundColor(color);
            // Uses the service's own sign-in text, falling back to a generic sign-in description
            // when it has none.
            String subtitle = configService.tocSignInText();
            if (subtitle == null) {
                subtitle = FlipboardManager.getInstance().appContext.getString(R.string.toc_sign_in_button_description);
            }
            subtitleTextView.setText(subtitle);
            subtitleTextView.setVisibility(VISIBLE);
        } else {
            gradientOverlayView.setVisibility(INVISIBLE);
            setBackground(null);
            // Tags the content tile with its section; the sign-in branch sets no tag.
            setTag(section);
            subtitleTextView.setText(null);
            subtitleTextView.setVisibility(GONE);
            Drawable placeholderDrawable = ResourcesCompat.getDrawable(getResources(),
                    placeholderColorRes, null);
            FeedItem lastItem = section.tocItem;

            // Placeholder first, so the tile is never blank while the image loads or when there is
            // no image.
            imageView.setDrawable(placeholderDrawable);
            if (lastItem != null) {
                if (lastItem.hasImage()) {
                    // The load is bound to this view's lifecycle, and the gradient appears only
                    // once the image emits, keeping placeholders free of it.
                    Observable observable = ImageManager.createBuilder(getContext())
                            .load(lastItem.getAvailableImage())
                            .placeholder(placeholderDrawable)
                            .observeIntoMediaView(imageView)
                            .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                            .doOnNext(new Action1<Object>() {
                                @Override
                                public void call(Object cacheEvent) {
                                    gradientOverlayView.setVisibility(VISIBLE);
                                }
                            });
                    observable.subscribe(new ErrorLoggingSubscriber());
                } else {
                    // With no image, the item's title is shown as the subtitle, which also makes
                    // hovering skip loading titles.
                    subtitleTextView.setText(SectionCoverHelper.pickTitle(lastItem));
                    subtitleTextView.setVisibility(VISIBLE);
                }
            }

            // Spinner matches the section's current loading flag, so a tile bound mid-update shows
            // it at once.
            if (section.inProgress.get()) {
                spinnerView.setVisibility(VISIBLE);
            } else {
                spinnerView.setVisibility(GONE);
            }
        }

        // A hover overlay left from the previous state is hidden on every refresh.
        if (hoverViews != null) {
            hoverViews.clearAnimation();
            hoverViews.setVisibility(GONE);
        }
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        // Stops observing while temporarily detached; setSection must run again to resume updates.
        section.removeObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        section.removeObserver(this);
    }

    @Override
    public final void onEvent(Object observable, Object data, Object arg) {
        // The data argument is expected to be a Section.UpdateMessage; other messages are ignored.
        Section.UpdateMessage message = (Section.UpdateMessage) data;
        if (message == Section.UpdateMessage.END_UPDATE
                || message == Section.UpdateMessage.EXCEPTION
                || message == Section.UpdateMessage.RELOGIN) {
            FlipboardManager.getInstance().runOnUiThread(hideSpinnerRunnable);
        } else if (message == Section.UpdateMessage.IN_PROGRESS) {
            // For IN_PROGRESS the extra argument is a Boolean telling whether loading started or
            // stopped.
            boolean inProgress = (Boolean) arg;
            if (inProgress) {
                FlipboardManager.getInstance().runOnUiThread(showSpinnerRunnable);
            } else {
                FlipboardManager.getInstance().runOnUiThread(hideSpinnerRunnable);
            }
        }
    }

    @Override
    public boolean onHoverEvent(MotionEvent event) {
        // Enter and exit are consumed here and drive setHovered, which calls onHoverChanged; other
        // hover actions go to the default handling.
        boolean handled = true;
        if (event.getAction() == MotionEvent.ACTION_HOVER_ENTER) {
            setHovered(true);
        } else if (event.getAction() == MotionEvent.ACTION_HOVER_EXIT) {
            setHovered(false);
        } else {
            handled = super.onHoverEvent(event);
        }
        return handled;
    }

    @Override
    public void onHoverChanged(final boolean hovered) {
        super.onHoverChanged(hovered);
        if (hovered) {
            // Remembered so a late result can be dropped if the tile is rebound to another section
            // while titles load.
            final Section originalSection = section;
            // A visible subtitle means a sign-in tile or a tile without an image, so only the
            // tinted overlay is shown, with no titles.
            if (subtitleTextView.getVisibility() == VISIBLE)  {
                int color = dominantColorFor(section.tocItem);
                showHoverViews(color);
                // No background content to show if there's no thumbnail images
                for (FLStaticTextView titleTextView : hoverTitleTextViews) {
                    titleTextView.setVisibility(GONE);
                }
            } else {
                // Loads items on a computation thread, flattens the lists, replaces each non-empty
                // group by its first child, keeps items with a title and takes at most one per
                // hover title view, three with the current layout, then delivers the list on the
                // main thread.
                section.loadItems()
                        .observeOn(Schedulers.computation())
                        .flatMap(new ListFlattener())
                        .map(new Func1<FeedItem, FeedItem>() {
                            @Override
                            public FeedItem call(FeedItem feedItem) {
                                if (feedItem.isGroup() && !feedItem.getItems().isEmpty()) {
                                    return feedItem.getItems().get(0);
                                } else {
                                    return feedItem;
                                }
                            }
                        })
                        .filter(new Func1<FeedItem, Boolean>() {
                            @Override
                            public Boolean call(FeedItem feedItem) {
                                return SectionCoverHelper.pickTitle(feedItem) != null;
                            }
                        })
                        .take(hoverTitleTextViews.length)
                        .toList()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<List<FeedItem>>() {
                            @Override
                            public void call(List<FeedItem> items) {
                                // Applied only if the pointer is still over the tile and the tile
                                // still shows the same section.
                                if (isHovered() && originalSection == section) {
                                    FeedItem item = section.tocItem;
                                    int dominantColor = dominantColorFor(item);
                                    showHoverViews(dominantColor);
                                    for (int i = 0; i < hoverTitleTextViews.length; i++) {
                                        // Rows beyond the loaded items are hidden, so two titles
                                        // fill the first two views and hide the third.
                                        if (subtitleTextView.getVisibility() != VISIBLE && items.size() > i) {
                                            hoverTitleTextViews[i].setVisibility(VISIBLE);
                                            FeedItem child = items.get(i);
                                            hoverTitleTextViews[i].setText(SectionCoverHelper.pickTitle(child));
                                        } else {
                                            hoverTitleTextViews[i].setVisibility(GONE);
                                        }
                                    }
                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // Hover titles are optional; a failed load leaves the tile as it is.
                            }
                        });
            }
        } else {
            if (hoverViews != null) {
                hoverViews.clearAnimation();
                // Fades the overlay to transparent over 200 ms, leaving it visible but at zero
                // alpha.
                ViewPropertyAnimator viewPropertyAnimator = hoverViews.animate().alpha(0).setDuration(200);

                viewPropertyAnimator.withLayer();
                viewPropertyAnimator.start();
            }
        }
    }

    final int dominantColorFor(FeedItem item) {
        // Defaults to translucent black when there is no item, no image or no dominant color.
        int color = ContextCompat.getColor(getContext(), R.color.translucent_black_60);
        if (item != null) {
            Image image = item.getAvailableImage();
            if (image != null) {
                int[] dominantColors = image.getDominantColors();
                if (dominantColors.length > 0) {
                    // Caps each channel of the first dominant color at 128 and sets alpha to 150
                    // to keep white titles readable: (200, 50, 255) becomes argb(150, 128, 50,
                    // 128).
                    color = Color.argb(150,
                            Math.min(128, Color.red(dominantColors[0])),
                            Math.min(128, Color.green(dominantColors[0])),
                            Math.min(128, Color.blue(dominantColors[0])));
                }
            }
        }
        return color;
    }

    final void showHoverViews(int dominantColor) {
        if (hoverViews == null) {
            // The title views live in the stub's layout, so binding again after inflation fills
            // hoverTitleTextViews.
            hoverViews = hoverViewsStub.inflate();
            ButterKnife.bind(this);
        }
        hoverViews.setVisibility(VISIBLE);
        hoverViews.clearAnimation();
        hoverViews.setBackgroundColor(dominantColor);

        // Starts from zero alpha and fades in over 200 ms using a hardware layer during the
        // animation.
        hoverViews.setAlpha(0);
        ViewPropertyAnimator viewPropertyAnimator = hoverViews.animate().alpha(1).setDuration(200);

        viewPropertyAnimator.withLayer();
        viewPropertyAnimator.start();
    }
}
