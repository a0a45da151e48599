/*
 * Shows one ad placement inside a feed tile. After a layout change it picks the asset that best
 * fits the view's size and loads it, either as a remote image into the media view or as a local
 * drawable in an added ImageView. It also maps the asset's hotspots to on-screen rectangles, and a
 * tap is tested against those rectangles to launch ad video or follow a click URL, with click
 * tracking. A VisibilityTimer drives view tracking: onStarted resets a counter and subscribes to
 * the ad store, and onElapsed reports the visible time with that counter, then unsubscribes.
 * bind(Section, AdPlacement) must run before the first changed layout, because the posted layout
 * task reads placement unconditionally.
 */
package flipboard.gui.section.item;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.ArrayMap;
import android.support.v7.graphics.Palette;
import android.support.v7.graphics.Palette.Swatch;
import android.support.v7.graphics.Target;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.activities.FlipboardActivity;
import flipboard.gui.FLMediaView;
import flipboard.model.Ad;
import flipboard.model.AdMetricValues;
import flipboard.model.FeedItem;
import flipboard.service.AdManager;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.toolbox.activation.Activatable;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.VideoLauncher;
import flipboard.util.VisibilityTimer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Observable;
import rx.Subscription;

public class AdItemView extends FrameLayout implements SectionItemView, Activatable, VisibilityTimer.Listener {
    /**
     * The timer gets this view as its listener, so its elapsed callback comes back to onElapsed;
     * setActive is what drives it.
     */
    private final VisibilityTimer visibilityTimer = new VisibilityTimer(this);
    AdManager.AdPlacement placement;

    FeedItem feedItem;
    FLMediaView mediaView;

    Ad ad;

    Ad.Asset asset;
    ImageView drawableView;

    /**
     * Keys are rectangles in view-local pixels and values are the hotspots they came from; when
     * rectangles overlap, the map's iteration order decides which hotspot a tap hits.
     */
    Map<RectF, Ad.HotSpot> hotSpots;

    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL, so an UP is acted on only
     * after this view saw the matching DOWN.
     */
    boolean pressed;
    /**
     * Default tracking list for taps; a hotspot with its own list replaces this one entirely
     * rather than merging with it.
     */
    private List<String> clickTrackingUrls;
    private Ad.VideoInfo videoInfo;
    private Section section;
    AdButtonGroup buttonGroup;
    private Subscription subscription;
    /**
     * Counts store emissions of this view's ad between onStarted and onElapsed; a count of 0 is
     * reported as null.
     */
    private AtomicInteger changeCount = new AtomicInteger(0);
    /**
     * Shared by every instance, for the debug hit-rect overlay: green at alpha 100 of 255, so the
     * ad stays visible beneath it.
     */
    private static final Paint hotSpotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    static  {
        hotSpotPaint.setColor(Color.GREEN);
        hotSpotPaint.setAlpha(100);
        hotSpotPaint.setStrokeWidth(2);
        hotSpotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public AdItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets children draw into the padding area.
        setClipToPadding(false);
        // A ViewGroup flagged will-not-draw is drawn without calling draw(), which would skip the
        // hotspot overlay.
        setWillNotDraw(false);
    }

    /**
     * The button row is shown only when the ad supplies button info, and it gets the same default
     * click tracking URLs as the image taps.
     */
    public final void bind(Section section, AdManager.AdPlacement placement) {
        this.placement = placement;
        this.clickTrackingUrls = placement.ad.click_tracking_urls;
        Ad.ButtonInfo buttonInfo = placement.ad.getButtonInfo();
        if (buttonInfo != null) {
            buttonGroup.setButtons(section, buttonInfo, clickTrackingUrls);
            buttonGroup.setVideoInfo(placement.ad);
            buttonGroup.setVisibility(View.VISIBLE);
        } else {
            buttonGroup.setVisibility(View.GONE);
        }
    }

    /**
     * The video hotspot branch in onTouchEvent needs videoInfo; note that onLayout may later
     * replace ad with placement.ad.
     */
    public void setVideoInfo(Ad ad) {
        this.ad = ad;
        this.videoInfo = ad.video_info;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ((Activity) getContext()).registerForContextMenu(this);
        mediaView = (FLMediaView)findViewById(R.id.image);
        buttonGroup = (AdButtonGroup)findViewById(R.id.ad_buttons);
        mediaView.setForeground(ResourcesCompat.getDrawable(getResources(), R.drawable.tile_border_default, null));
        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FlipboardUtils.propagateFlipViewState(mediaView, true);
            }
        });
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.feedItem = item;
        this.section = section;
        setTag(item);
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
     * This tile exposes no action views: lookups return null, listeners are ignored and every
     * action reports inactive.
     */
    @Override
    public final View getActionView(int action) {
        return null;
    }

    @Override
    public final void setActionClickListener(int action, OnClickListener listener) {

    }

    @Override
    public final boolean isActionActive(int action) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return false;
    }

    /**
     * When the layout changes, saves the most suitable asset in #placement and hotspot rects for #asset,
     * then shows the asset.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (changed) {
            // Posted so that width and height are read after layout finishes and addView is not
            // called inside the layout pass; for example, a 600x400 tile asks
            // getBestAssetToDisplay(600, 400, true).
            post(new Runnable() {
                @Override
                public void run() {
                    int width = getWidth();
                    int height = getHeight();
                    if (width > 0 && height > 0) {
                        placement.asset = placement.ad.getBestAssetToDisplay(width, height, true);
                        // Compared by reference, so hotspot rectangles are rebuilt only when a
                        // different asset object is chosen.
                        if (asset != placement.asset) {
                            asset = placement.asset;
                            ad = placement.ad;
                            if (asset.hot_spots != null) {
                                // Converts hotspot coordinates from asset space to view pixels for
                                // the current size.
                                float scaleFactor = asset.getScaleFactor(width, height);
                                hotSpots = new ArrayMap<>(asset.hot_spots.size());
                                for (Ad.HotSpot hotSpot : asset.hot_spots) {
                                    hotSpots.put(asset.getHotspotScreenRectF(hotSpot, scaleFactor, width, height), hotSpot);
                                }
                            }
                        }

                        // The image is reloaded on every changed layout, even when the chosen
                        // asset is unchanged.
                        if (asset != null) {
                            if (asset.url != null) {
                                ImageManager.createBuilder(getContext()).load(asset.url).loadIntoMediaView(mediaView);
                            } else if (asset.drawable != null) {
                                // Created only once, so its scale type is fixed by the
                                // allowLetterbox flag of the first drawable asset shown.
                                if (drawableView == null) {
                                    drawableView = new ImageView(getContext());
                                    if (asset.allowLetterbox) {
                                        drawableView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                    } else {
                                        drawableView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    }
                                    addView(drawableView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    // The new image view is added last and would cover the
                                    // buttons, so they are raised back on top.
                                    buttonGroup.bringToFront();
                                }
                                drawableView.setImageDrawable(asset.drawable);
                                // The background shows in the letterbox bars around a FIT_CENTER
                                // image; Palette runs synchronously here, and dark gray is used
                                // when the bitmap has no vibrant swatch.
                                if (asset.drawable instanceof BitmapDrawable) {
                                    BitmapDrawable bitmapDrawable = (BitmapDrawable) asset.drawable;
                                    int defaultBackgroundColor = ContextCompat.getColor(getContext(), R.color.gray_dark);
                                    Palette palette = Palette.from(bitmapDrawable.getBitmap()).generate();
                                    int backgroundColor = defaultBackgroundColor;
                                    Swatch vibrantSwatch = palette.getSwatchForTarget(Target.VIBRANT);
                                    if (vibrantSwatch != null) {
                                        backgroundColor = vibrantSwatch.getRgb();
                                    }
                                    drawableView.setBackgroundColor(backgroundColor);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Click handler. Supports click tracking urls as well as video playback
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                break;

            case MotionEvent.ACTION_UP:
                if (pressed) {
                    // A tap is only acted on while clicksDisabled() is false; otherwise the tap
                    // falls through to the default view handling.
                    if (!FlipboardManager.getInstance().clicksDisabled()) {
                        // Coordinates are view-local, matching the rectangles built in onLayout;
                        // the first containing rectangle wins.
                        Ad.HotSpot hotSpot = null;
                        if (hotSpots != null) {
                            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                                if (entry.getKey().contains(event.getX(), event.getY())) {
                                    hotSpot = entry.getValue();
                                    break;
                                }
                            }
                        }

                        if (hotSpot != null) {
                            handled = true;
                            List<String> clickTrackingUrls = this.clickTrackingUrls;
                            if (hotSpot.click_tracking_urls != null) {
                                clickTrackingUrls = hotSpot.click_tracking_urls;
                            }

                            // Video takes priority over click_url; the tap_to_expand metric is
                            // tracked even if videoInfo has no URL, while playback needs one.
                            if (hotSpot.video_supported && this.videoInfo != null) {
                                if (ad.metric_values != null) {
                                    AdManager.trackAdView(ad.metric_values.tap_to_expand, ad, true);
                                }
                                if (videoInfo.url != null) {
                                    VideoLauncher.playAdVideo(getContext(), videoInfo, section);
                                }
                            } else if (hotSpot.click_url != null) {
                                AdManager.handleAdClickUrl((FlipboardActivity) getContext(), section, ad, hotSpot.click_url);
                                AdManager.trackAdClick(hotSpot.click_value, clickTrackingUrls, ad);
                            } else {
                                // A hotspot with neither video nor a click URL is left to the
                                // default handling, but a DFP click below still fires.
                                handled = false;
                            }

                            // Emitting the ad raises changeCount in every subscribed view showing
                            // this same ad object, and then the DFP click is reported with the
                            // current asset's id.
                            if (ad.dfpAd != null) {
                                AdManager.adStore.emit(ad);
                                ad.dfpAd.performClick(asset.dfp_asset_id);
                            }
                        }
                    }

                    pressed = false;
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                if (pressed) {
                    pressed = false;
                }
                break;

        }

        // Falling back to the superclass keeps standard clickable and long-press behaviour, such
        // as the registered context menu.
        if (handled || super.onTouchEvent(event)) {
            return true;
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (hotSpots != null && AdManager.shouldShowHitRects()) {
            for (Map.Entry<RectF, Ad.HotSpot> entry : hotSpots.entrySet()) {
                canvas.drawRect(entry.getKey(), hotSpotPaint);
            }
        }
    }

    /**
     * Ad visibility callbacks to track ad view metrics
     */
    @Override
    public final boolean setActive(boolean visibleForTracking) {
        // Returns the flag it was given, whatever the timer does with it.
        visibilityTimer.setActive(visibleForTracking);
        return visibleForTracking;
    }

    @Override
    public final void onStarted() {
        // Reset before subscribing, so each visibility period counts only its own emissions.
        changeCount.set(0);

        Observable<Ad> observable = AdManager.adStore.observe();
        subscription = observable.subscribe(new ErrorLoggingSubscriber<Ad>() {
                        @Override
                        public void onNext(Ad ad) {
                            // Identity check against whichever ad the view holds when the emission
                            // arrives.
                            if (ad == AdItemView.this.ad) {
                                changeCount.incrementAndGet();
                            }
                        }
                    });
    }

    @Override
    public final void onElapsed(long visibleDurationMillis) {
        // Uses getMetricValues here, while the tap path reads the metric_values field directly.
        AdMetricValues metricValues = ad.getMetricValues();
        if (metricValues != null && metricValues.viewed != null) {
            int changeCount = this.changeCount.get();
            // For example, two store emissions during the period report 2, and none reports null
            // rather than 0.
            AdManager.trackAdMetricWithCount(metricValues.viewed, visibleDurationMillis, null, changeCount == 0 ? null : changeCount);
        }

        if (subscription != null) {
            // Later emissions are no longer counted; the next onStarted subscribes again.
            subscription.unsubscribe();
            subscription = null;
        }
    }
}
