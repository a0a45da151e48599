/*
 * Shows an audio feed item as a section card. bind fills in the title, duration, source label and
 * icon, loads the item image and sets a blurred, darkened copy as the background, and sets up the
 * play overlay. While attached to a window the view observes the shared audio player. Player
 * events and updatePlaybackState both set playOverlay's icon and the playState field, which the
 * overlay's click handler reads to choose whether to pause, stop or start playback. Outside
 * flipping mode, onMeasure may stretch the card to the screen height.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.activities.SectionActivity;
import flipboard.app.R;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextView;
import flipboard.gui.section.ItemActionBar;
import flipboard.gui.section.SectionCoverHelper;
import flipboard.gui.section.SectionView;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.Image;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceConfigs;
import flipboard.service.audio.AudioPlayer;
import flipboard.service.audio.AudioPlayer.PlaybackState;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;

public class AudioView extends LinearLayout implements SectionItemView, Observer {
    /**
     * Reuses the audio player's logger instance instead of creating one for this view.
     */
    public static FlipLog log = AudioPlayer.log;

    @BindView(R.id.item_title) public FLTextView titleView;
    @BindView(R.id.item_duration) public FLTextView durationView;
    @BindView(R.id.item_subtitle) public FLTextView subtitleView;
    @BindView(R.id.item_service_icon) public ImageView serviceIconView;
    @BindView(R.id.item_image) public FLMediaView imageView;
    @BindView(R.id.item_action_bar) public ItemActionBar itemActionBar;
    @BindView(R.id.item_play_overlay) public ImageView playOverlay;
    @BindView(R.id.content_container) public LinearLayout contentContainer;
    @BindView(R.id.audio_item_center_container) public ViewGroup centerContainer;
    private final FlipboardManager appService = FlipboardManager.getInstance();

    FeedItem item;
    Section section;
    AudioPlayer audioPlayer;
    /**
     * Last playback state shown on the overlay; onEvent, updatePlaybackState and resetPlayback
     * write it, and the overlay click handler reads it.
     */
    PlaybackState playState = PlaybackState.NOT_PLAYING;
    /**
     * Once true, bind attaches the overlay click listener and onMeasure keeps LinearLayout's
     * measured height unchanged.
     */
    private boolean flippingUi = false;
    /**
     * Zero means "not yet computed"; onMeasure fills it once with the screen height minus vertical
     * padding and reuses it afterwards.
     */
    public int screenHeight;

    public AudioView(Context context) {
        super(context);
    }

    public AudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AudioView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Binding must run here, after the children are inflated, because bind, onEvent and
        // onMeasure all dereference these fields.
        ButterKnife.bind(this);
        // Cached so the overlay click handler can reach the player without going through
        // appService.
        audioPlayer = appService.getAudioManager();
    }

    @Override
    public final void bind(Section section, FeedItem item) {
        this.section = section;
        this.item = item;

        titleView.setText(item.getTitle());
        // formatElapsedTime renders whole seconds as "MM:SS" (or "H:MM:SS"); after the int cast,
        // any duration under one second becomes "00:00" and hides the label, while 125 seconds
        // shows "02:05".
        if (!DateUtils.formatElapsedTime((int) item.getDuration()).toString().equals("00:00")) {
            durationView.setText(DateUtils.formatElapsedTime((int) item.getDuration()));
            durationView.setVisibility(View.VISIBLE);
        } else {
            durationView.setVisibility(View.GONE);
        }

        final Context context = getContext();
        // Black is the fallback background, kept when the item has no image or the blur yields
        // nothing.
        setBackgroundColor(ContextCompat.getColor(context, R.color.true_black));
        Image image = item.getAvailableImage();
        if (image != null) {
            // Loads the image into imageView, then blurs it on the computation scheduler and
            // applies the result on the main thread; bindView ends the subscription when this view
            // detaches, so a late result is not applied to a detached card.
            ImageManager.createBuilder(context)
                    .load(image)
                    .observeIntoMediaView(imageView)
                    .observeOn(rx.schedulers.Schedulers.computation())
                    // Blurs the loaded image into a darkened background drawable
                    .map(new rx.functions.Func1() {
                        @Override
                        public Object call(Object image) {
                            // Reads the drawable the media view now shows rather than the emitted
                            // value, so the blur matches what is on screen.
                            Drawable drawable = imageView.getRegularImageView().getDrawable();
                            // The bitmap uses the drawable's intrinsic size, so the blur works at
                            // source resolution, not at view size.
                            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            drawable.draw(canvas);
                            Bitmap blurredBitmap = SectionCoverHelper.blurBitmap(context, bitmap);
                            // Stays null when blurBitmap returns null; onNext then leaves the
                            // black background in place.
                            BitmapDrawable bitmapDrawable = null;
                            if (blurredBitmap != null) {
                                bitmapDrawable = new BitmapDrawable(getResources(), blurredBitmap);
                                // DARKEN keeps the darker of the image and the filter colour in
                                // each channel.
                                bitmapDrawable.setColorFilter(ContextCompat.getColor(context, R.color.image_foreground_darkening), PorterDuff.Mode.DARKEN);
                            }
                            return bitmapDrawable;
                        }
                    })
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread())
                    .compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this))
                    .subscribe(new EmptyObserver() {
                        @Override public void onNext(Object result) {
                            BitmapDrawable blurredBitmapDrawable = (BitmapDrawable) result;
                            if (blurredBitmapDrawable != null) {
                                setBackground(blurredBitmapDrawable);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A failure in loading or blurring is only logged; the card keeps its
                            // black background.
                            log.error("onDownloadFailed, no bitmap to blur with.");
                        }
                    });
        }

        String label = SectionCoverHelper.getSourceLabel(item);
        if (label != null) {
            subtitleView.setText(label);
            subtitleView.setVisibility(View.VISIBLE);

            FlipboardManager appService = FlipboardManager.getInstance();
            String sourceDomain = item.getSourceDomain();
            ConfigService service;
            // A missing domain logs a warning and leads to the service icon being hidden below.
            if (sourceDomain == null) {
                appService.logger.warn("null service provided for getConfigServiceFromDomain");
                service = null;
            } else {
                service = ServiceConfigs.INSTANCE.getServicesByDomain().get(sourceDomain);
            }
            // Only a configured service whose id is "soundcloud" gets its icon shown; every other
            // service, or no match in the domain map, hides the icon.
            if (service != null && "soundcloud".equals(service.id)) {
                serviceIconView.setVisibility(View.VISIBLE);
                ImageManager.createBuilder(context).load(service.getIcon()).loadInto(serviceIconView);
            } else {
                serviceIconView.setVisibility(View.GONE);
            }
        } else {
            subtitleView.setVisibility(View.GONE);
        }

        itemActionBar.setInverted(true);
        itemActionBar.bind(section, item);

        // This local shadows the field; the pause icon is chosen only when this item is the
        // player's current item and the player reports playing.
        AudioPlayer audioPlayer = appService.getAudioManager();
        boolean playing = item.equals(audioPlayer.getCurrentItem()) && audioPlayer
                .isPlaying();
        playOverlay.setImageResource(playing ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);

        // The click listener is attached only in flipping mode; otherwise bind leaves the overlay
        // without one.
        if (flippingUi) {
            playOverlay.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AudioView.this.audioPlayer != null) {
                        String what;
                        // PLAYING pauses and BUFFERING stops; any other state starts this item in
                        // this section and reports the play request through onPlayRequested.
                        switch (playState) {
                        case PLAYING:
                            what = "playing";
                            AudioView.this.audioPlayer.pause("pauseFromTimeline");
                            break;
                        case BUFFERING:
                            what = "Buffering";
                            AudioView.this.audioPlayer.stop("bufferingFromTimeline");
                            break;
                        default:
                            what = "other";
                            AudioView.this.audioPlayer.playItem(AudioView.this.item, AudioView.this.section, "playFromTimeline");
                            AudioPlayer.onPlayRequested(AudioView.this.item, AudioView.this.section);
                            break;
                        }
                        log.debug(what);

                        if (getContext() instanceof SectionActivity) {
                            SectionActivity sectionActivity = ((SectionActivity) getContext());
                            if (sectionActivity.sectionFragment != null) {
                                SectionView sectionView = sectionActivity.sectionFragment.getSectionPresenter();
                            }
                        }
                    }
                }
            });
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
        // Only action 0 maps to a view, taken from the action bar; every other value yields null,
        // which setActionClickListener ignores.
        switch (action) {
        case 0:
            return itemActionBar.getActionView(action);
        default:
            return null;
        }
    }

    @Override
    public final void setActionClickListener(int action, OnClickListener listener) {
        View actionView = getActionView(action);
        if (actionView != null) {
            actionView.setOnClickListener(listener);
        }
    }

    @Override
    public final boolean isActionActive(int action) {
        return false;
    }

    @Override
    public final boolean isHighlighted() {
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with removal in onDetachedFromWindow, so only attached cards
        // receive player events.
        appService.getAudioManager().addObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        appService.getAudioManager().removeObserver(this);
    }

    @Override
    public final void onEvent(Object source, Object event, Object value) {
        // The event source is cast before posting; a source that is not an AudioPlayer throws
        // ClassCastException here.
        final AudioPlayer audioPlayer = (AudioPlayer) source;
        appService.post(new Runnable() {
            @Override
            public void run() {
                // Skips the update when the bindings have been cleared.
                if (playOverlay != null) {
                    // The event and value are ignored: the state is recomputed from the player, so
                    // only PLAYING or NOT_PLAYING can result here, never BUFFERING.
                    boolean playing = item.equals(audioPlayer.getCurrentItem()) && audioPlayer
                            .isPlaying();
                    playOverlay.setImageResource(playing ? R.drawable.audio_pause_button_inverted : R.drawable.audio_play_button_inverted);
                    if (playing) {
                        playState = PlaybackState.PLAYING;
                    }
                    else {
                        playState = PlaybackState.NOT_PLAYING;
                    }
                }
            }
        });

    }

    public final void setFlippingUI(boolean flippingUI) {
        this.flippingUi = true;
        // Top padding equals the action bar height only when the argument is true on a phone, and
        // is 0 otherwise.
        int topPadding = flippingUI && FlipboardManager.getInstance().isPhone() ? getResources()
                .getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        setPadding(0, topPadding, 0, 0);
    }

    public FLBusyView busyView;

    public final void updatePlaybackState(final PlaybackState playbackState, final FeedItem feedItem) {
        appService.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the view showing the updated item follows its state; any other view resets.
                if (feedItem == null || feedItem.getId() == null || !feedItem.getId().equals(item.getId())) {
                    resetPlayback();
                    return;
                }

                switch (playbackState) {
                case BUFFERING:
                    // The spinner is created on the first buffering state, tinted white, centred
                    // in centerContainer as an audio_spinner_size square, and reused afterwards.
                    if (busyView == null) {
                        busyView = new FLBusyView(getContext());
                        busyView.getIndeterminateDrawable().setColorFilter(ColorUtils.createColorFilter(Color.WHITE));
                        int size = getResources().getDimensionPixelSize(R.dimen.audio_spinner_size);
                        centerContainer.addView(busyView, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
                    }
                    busyView.setVisibility(View.VISIBLE);
                    // The empty button replaces the play or pause glyph so the spinner shows on
                    // its own.
                    playOverlay.setImageResource(R.drawable.audio_empty_button_inverted);
                    playState = PlaybackState.BUFFERING;
                    break;
                case PLAYING:
                    if (busyView != null) {
                        busyView.setVisibility(View.INVISIBLE);
                    }
                    playOverlay.setImageResource(R.drawable.audio_pause_button_inverted);
                    playState = PlaybackState.PLAYING;
                    break;
                case NOT_PLAYING:
                    resetPlayback();
                    break;
                }
            }
        });
    }

    final void resetPlayback() {
        // The icon is swapped only when the state was not already NOT_PLAYING; the spinner is
        // hidden either way.
        if (playState != PlaybackState.NOT_PLAYING) {
            playOverlay.setImageResource(R.drawable.audio_play_button_inverted);
        }

        if (busyView != null) {
            busyView.setVisibility(View.INVISIBLE);
        }
        playState = PlaybackState.NOT_PLAYING;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (!flippingUi) {
            /**
             * Content that fits on the screen and fills at least 70% of it is stretched to the screen height;
             * otherwise the view keeps the content height.
             */
            if (screenHeight == 0) {
                // Computed only once, so later changes to padding do not affect the cached value.
                screenHeight = ScreenUtil.getScreenHeight(getContext()) - getPaddingTop() - getPaddingBottom();
            }
            int viewHeight = contentContainer.getMeasuredHeight() + itemActionBar.getMeasuredHeight();
            float percentHeight = ((float) viewHeight) / screenHeight;

            // With a screenHeight of 1000, content of 750 (75%) stretches to 1000, content of 600
            // (60%) stays 600, and content of 1200 exceeds the screen and stays 1200.
            int measuredHeight = viewHeight <= screenHeight && percentHeight >= 0.7 ? screenHeight : viewHeight;
            setMeasuredDimension(getMeasuredWidth(), measuredHeight);
        }
    }
}
