/*
 * Plays a video URL on a TextureView inside a FrameLayout with an optional mute button, and posts
 * playback states to a MessageBus that callers observe. prepareMediaPlayer builds and
 * asynchronously prepares a MediaPlayer when a URL is set. This happens from setVideoUrl even
 * before a surface exists, in which case the surface is attached once the texture becomes
 * available, and it is also triggered by texture availability and activity start. onPrepared
 * records the video size, applies the scale transform and autoplays when the page is active. play,
 * pause and setActive drive the player. While playing, an Rx interval reports percent progress and
 * the time between play and stop is summed. The player is released when the surface is destroyed,
 * when the activity stops and on detach. The player-touching methods are synchronized on the view
 * because the interval timer reads position and duration from an Rx scheduler thread.
 */
package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import rx.Observable;

import flipboard.app.AppAttrs;
import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.MessageBus;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.activation.Activatable;
import flipboard.util.CrashReporter;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class FLFlippableVideoView extends FrameLayout implements Activatable {
    /**
     * autoPlay, cropToFit, looping and muted come from XML attribute indexes 0 to 3 or from their
     * setters. autoPlay only starts playback together with pageActive.
     */
    boolean autoPlay;
    boolean cropToFit;
    /**
     * Receives 0 to 100 from the progress timer and always 100 on completion, including each loop.
     */
    public DurationListener durationListener;
    boolean looping;
    boolean muted;
    /**
     * Wraps the TextureView's SurfaceTexture. It is null before the texture is available and after
     * it is destroyed, and prepareMediaPlayer(true) does nothing while it is null.
     */
    Surface surface;
    private String videoUrl;
    private int videoWidth;
    private int videoHeight;
    final View.OnClickListener muteClickListener;
    private TextureView textureView;
    private FLChameleonImageView muteButton;
    MediaPlayer mediaPlayer;
    /**
     * The target height from the last updateTransform, 0 before the first one.
     */
    private int scaledHeight;
    /**
     * Taken from the first player created and set on every later one, so recreated players keep
     * one audio session.
     */
    private int audioSessionId;
    MessageBus<StateEvent, PlaybackState> stateSubject;
    /**
     * Counts restarts done by the completion listener; only resetLoopCount sets it back to 0.
     */
    int loopCount;
    private long totalWatchedTime;
    /**
     * Elapsed-realtime milliseconds when timing began; 0 means no stretch is being timed.
     */
    private long watchStartTime;
    private rx.Subscription progressSubscription;
    // -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 6 completed
    int state;
    boolean pageActive;
    private TextureView.SurfaceTextureListener surfaceTextureListener;
    private boolean shouldTransform;
    private Matrix transformMatrix;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;
    private MediaPlayer.OnErrorListener onErrorListener;
    private MediaPlayer.OnInfoListener onInfoListener;

    public interface DurationListener {
        void onProgress(int progress);
    }

    public enum PlaybackState {
        Preparing,
        Prepared,
        Playing,
        Paused,
        Stopped,
        Completed,
        Error,
        Buffering,
        Buffered
    }

    public static final class StateEvent extends MessageBus.Message<PlaybackState> {
        public StateEvent(PlaybackState playbackState) {
            super(playbackState);
        }
    }

    public FLFlippableVideoView(Context context) {
        this(context, null, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    public FLFlippableVideoView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.stateSubject = new MessageBus<>();
        this.cropToFit = false;
        this.autoPlay = false;
        this.looping = false;
        this.muted = false;
        this.surface = null;
        this.shouldTransform = true;
        this.transformMatrix = new Matrix();
        this.mediaPlayer = null;
        this.scaledHeight = 0;
        this.audioSessionId = 0;
        this.loopCount = 0;
        this.progressSubscription = null;
        this.surfaceTextureListener = new TextureView.SurfaceTextureListener() {
            @Override
            public final void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // If a URL is already set, either builds a player on this surface or attaches the
                // surface to a player that setVideoUrl created without one.
                FLFlippableVideoView.this.surface = new Surface(surfaceTexture);
                if (FLFlippableVideoView.this.videoUrl != null) {
                    synchronized (FLFlippableVideoView.this) {
                        if (FLFlippableVideoView.this.mediaPlayer == null) {
                            FLFlippableVideoView.this.prepareMediaPlayer(true);
                        } else {
                            FLFlippableVideoView.this.mediaPlayer.setSurface(FLFlippableVideoView.this.surface);
                        }
                    }
                }
            }

            @Override
            public final void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            @Override
            public final boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // The Surface and player are released together. Returning true lets the
                // TextureView release the SurfaceTexture itself.
                if (FLFlippableVideoView.this.surface != null) {
                    FLFlippableVideoView.this.surface.release();
                }
                FLFlippableVideoView.this.surface = null;
                FLFlippableVideoView.this.releasePlayer();
                return true;
            }

            @Override
            public final void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        };
        this.onPreparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared(MediaPlayer mediaPlayer) {
                // The order matters: the size must be known before updateTransform, and Prepared
                // is posted before any autoplay posts Playing.
                FLFlippableVideoView.this.state = 2;
                FLFlippableVideoView.this.setVideoSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
                if (FLFlippableVideoView.this.shouldTransform) {
                    FLFlippableVideoView.this.updateTransform();
                }
                FLFlippableVideoView.this.stateSubject.post(new StateEvent(PlaybackState.Prepared));
                if (FLFlippableVideoView.this.pageActive && FLFlippableVideoView.this.autoPlay && FLFlippableVideoView.this.hasVideoUrl()) {
                    FLFlippableVideoView.this.play();
                }
            }
        };
        this.onVideoSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public final void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
                FLFlippableVideoView.this.setVideoSize(width, height);
                if (FLFlippableVideoView.this.shouldTransform) {
                    FLFlippableVideoView.this.updateTransform();
                }
            }
        };
        this.onCompletionListener = new MediaPlayer.OnCompletionListener() {
            @Override
            public final void onCompletion(MediaPlayer mediaPlayer) {
                // 100 is reported before the looping decision, so listeners see it on every loop
                // as well as at the end.
                if (FLFlippableVideoView.this.durationListener != null) {
                    FLFlippableVideoView.this.durationListener.onProgress(100);
                }
                // Playback ends here unless the page is active and looping is on. Looping restarts
                // the player by hand instead of using MediaPlayer looping, so state stays 3, no
                // event is posted and the progress timer keeps running.
                if (!FLFlippableVideoView.this.pageActive || !FLFlippableVideoView.this.looping) {
                    FLFlippableVideoView.this.stopProgressTracking();
                    FLFlippableVideoView.this.state = 6;
                    FLFlippableVideoView.this.stateSubject.post(new StateEvent(PlaybackState.Completed));
                    return;
                }
                FLFlippableVideoView.this.loopCount = FLFlippableVideoView.this.loopCount + 1;
                FLFlippableVideoView.this.mediaPlayer.start();
            }
        };
        this.onErrorListener = new MediaPlayer.OnErrorListener() {
            @Override
            public final boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // State -1 keeps isInPlayableState false until a new player is prepared. Returning
                // true marks the error handled, so MediaPlayer does not also call the completion
                // listener.
                FLFlippableVideoView.this.state = -1;
                FLFlippableVideoView.this.stateSubject.post(new StateEvent(PlaybackState.Error));
                return true;
            }
        };
        this.onInfoListener = new MediaPlayer.OnInfoListener() {
            @Override
            public final boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                // 701/702: buffering started / ended
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        FLFlippableVideoView.this.stateSubject.post(new StateEvent(PlaybackState.Buffering));
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        FLFlippableVideoView.this.stateSubject.post(new StateEvent(PlaybackState.Buffered));
                        break;
                }
                return false;
            }
        };
        this.muteClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Both calls use the negation of the old flag, so icon, volume and stored flag end
                // up matching.
                FLFlippableVideoView.this.setVolumeAndIcon(!FLFlippableVideoView.this.muted);
                FLFlippableVideoView.this.muted = !FLFlippableVideoView.this.muted;
            }
        };
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, AppAttrs.Styleable.FLFlippableVideoView);
        // The indexes into the FLFlippableVideoView styleable are 1 crop, 0 autoplay, 2 looping
        // and 3 muted.
        this.cropToFit = typedArray.getBoolean(1, false);
        this.autoPlay = typedArray.getBoolean(0, false);
        this.looping = typedArray.getBoolean(2, false);
        this.muted = typedArray.getBoolean(3, false);
        typedArray.recycle();
        setBackgroundColor(Color.BLACK);
        this.state = 0;
        this.videoWidth = 0;
        this.videoHeight = 0;
        // The texture view is added first so the mute button draws above it at bottom-start. The
        // button stays hidden until setMuteButtonVisible(true).
        this.textureView = new TextureView(getContext());
        this.muteButton = new FLChameleonImageView(getContext());
        int padding = getContext().getResources().getDimensionPixelSize(R.dimen.item_space);
        this.muteButton.setPadding(padding, padding, padding, padding);
        this.muteButton.setDefaultAndPressedColors(ContextCompat.getColor(getContext(), R.color.white), ContextCompat.getColor(getContext(), R.color.gray_light));
        this.muteButton.setOnClickListener(this.muteClickListener);
        this.muteButton.setVisibility(View.GONE);
        this.textureView.setOpaque(false);
        this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        addView(this.textureView);
        addView(this.muteButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.START));
        // The subscription is bound to the view's lifecycle through RxLifecycle. On activity start
        // a player is built only if both a surface and a URL exist; on activity stop tracking
        // stops and the player is released.
        ActivityTracker.INSTANCE.observeEvents().compose(com.trello.rxlifecycle.android.RxLifecycleAndroid.bindView(this)).subscribe(new EmptyObserver<Object>() {
            @Override
            public final void onNext(Object event) {
                super.onNext(event);
                if (event instanceof ActivityTracker.ActivityEvent.ActivityStarted) {
                    FLFlippableVideoView.this.prepareMediaPlayer(true);
                } else if (event instanceof ActivityTracker.ActivityEvent.ActivityStopped) {
                    FLFlippableVideoView.this.stopProgressTracking();
                    FLFlippableVideoView.this.releasePlayer();
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w;
        int h;
        // Until the video size is known, the default FrameLayout measuring is used.
        if (this.videoWidth <= 0 || this.videoHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // An exact width derives the height from the video's aspect ratio. Example: video
        // 1920x1080 and exact width 1080 give h = 1080*1080/1920 = 607 with integer division,
        // capped by an AT_MOST height.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            w = MeasureSpec.getSize(widthMeasureSpec);
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
                h = MeasureSpec.getSize(heightMeasureSpec);
            } else {
                h = (this.videoHeight * w) / this.videoWidth;
                if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                    h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
                }
            }
        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            h = MeasureSpec.getSize(heightMeasureSpec);
            w = (this.videoWidth * h) / this.videoHeight;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
            }
        } else {
            w = this.videoWidth;
            if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST) {
                w = Math.min(w, MeasureSpec.getSize(widthMeasureSpec));
            }
            h = this.videoHeight;
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                h = Math.min(h, MeasureSpec.getSize(heightMeasureSpec));
            }
        }
        if (this.textureView != null) {
            this.textureView.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        // The mute button is measured at most the view's size so it keeps its wrap-content size.
        this.muteButton.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(h, MeasureSpec.AT_MOST));
        setMeasuredDimension(w, h);
    }

    public void setDurationCallback(DurationListener listener) {
        this.durationListener = listener;
    }

    public Observable<StateEvent> getVideoStateObservable() {
        return this.stateSubject.observe();
    }

    public final synchronized void play() {
        // Playable means a player exists in state 2, 3, 4 or 6. The muted volume and the transform
        // are applied on each play because a recreated player starts at full volume.
        if (isInPlayableState()) {
            setVolumeAndIcon(this.muted);
            if (this.shouldTransform) {
                updateTransform();
            }
            this.mediaPlayer.start();
            this.state = 3;
            this.stateSubject.post(new StateEvent(PlaybackState.Playing));
            // Progress tracking starts only with a listener and a player that reports playing. Any
            // earlier subscription is stopped first, which also sums its watched time.
            if (this.durationListener != null && isPlayingNow()) {
                stopProgressTracking();
                this.watchStartTime = SystemClock.elapsedRealtime();
                // Reports playback progress in percent every 400 ms.
                this.progressSubscription = Observable.interval(400L, TimeUnit.MILLISECONDS).onBackpressureDrop().subscribe(new rx.functions.Action1<Object>() {
                    @Override
                    public final void call(Object o) {
                        int duration = FLFlippableVideoView.this.getDuration();
                        if (duration > 0) {
                            // Example: position 30000 ms of 120000 ms gives 25. Values outside 0
                            // to 100 are reported as non-fatal and not passed on, and a duration
                            // of 0 or -1 reports nothing.
                            int percent = (FLFlippableVideoView.this.getCurrentPosition() * 100) / duration;
                            if (percent < 0 || percent > 100) {
                                CrashReporter.reportNonFatal(new IllegalStateException("Position percentage is wrong. Current " + FLFlippableVideoView.this.getCurrentPosition() + " Position " + duration), JsonHelper.getCategoryName(UsageEvent.EventCategory.item));
                            } else if (!(FLFlippableVideoView.this.durationListener == null || FLFlippableVideoView.this.mediaPlayer == null)) {
                                FLFlippableVideoView.this.durationListener.onProgress(percent);
                            }
                        }
                    }
                });
            }
        }
    }

    private void stopProgressTracking() {
        // Repeat calls add nothing, because accumulateWatchedTime zeroes watchStartTime.
        accumulateWatchedTime();
        if (this.progressSubscription != null) {
            this.progressSubscription.unsubscribe();
            this.progressSubscription = null;
        }
    }

    public final synchronized void pause() {
        // Only a player that is actually playing is paused, so pausing a prepared or completed
        // video posts no event.
        if (isInPlayableState() && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.state = 4;
            this.stateSubject.post(new StateEvent(PlaybackState.Paused));
            stopProgressTracking();
        }
    }

    public void setVideoUrl(String url) {
        // Setting the same URL again, in any letter case, does nothing. A new URL builds a player
        // on the current surface if one exists, otherwise the surface is attached when the texture
        // becomes available.
        if (!url.equalsIgnoreCase(this.videoUrl)) {
            // url must be non-null because equalsIgnoreCase is called on it; only the stored URL
            // may be null.
            this.videoUrl = url;
            // With no surface yet, the player is built without one and the texture listener
            // attaches it later.
            prepareMediaPlayer(this.surface != null);
        }
    }

    public final synchronized void seekTo(int msec) {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.seekTo(msec);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Tracking and the player are ended before the view leaves the window.
        stopProgressTracking();
        releasePlayer();
        super.onDetachedFromWindow();
    }

    public void setShouldTransform(boolean shouldTransform) {
        this.shouldTransform = shouldTransform;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setCropToFit(boolean cropToFit) {
        this.cropToFit = cropToFit;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public final void setMuted(boolean muted) {
        this.muted = muted;
    }

    public final void setMuteButtonVisible(boolean muteButtonVisible) {
        this.muteButton.setVisibility(muteButtonVisible ? View.VISIBLE : View.GONE);
    }

    public int getLoopCount() {
        return this.loopCount;
    }

    public final void resetLoopCount() {
        this.loopCount = 0;
    }

    public void setPageActive(boolean active) {
        this.pageActive = active;
    }

    @Override
    public void setForeground(Drawable foreground) {
        super.setForeground(foreground);
    }

    @Override
    public boolean isOpaque() {
        return false;
    }

    @Override
    public final boolean setActive(boolean active) {
        this.pageActive = active;
        if (this.autoPlay && this.pageActive) {
            play();
        } else {
            pause();
        }
        return active;
    }

    /**
     * Scales the texture view's content about its centre. With view 1000x1000 and video 1920x1080
     * (ratio 1.78) and no crop, targetHeight is 562, so the scale is (1, 0.562) and the video is
     * letterboxed. With cropToFit, targetWidth is 1777 and the scale is (1.777, 1), cutting off
     * the sides. A video taller than the view always takes the second branch.
     */
    final synchronized void updateTransform() {
        int width = this.textureView.getWidth();
        int height = this.textureView.getHeight();
        float aspectRatio = ((float) this.videoWidth) / ((float) this.videoHeight);
        int targetWidth;
        int targetHeight;
        if (this.cropToFit && aspectRatio > ((float) width) / ((float) height)) {
            targetWidth = (int) (((float) height) * aspectRatio);
            targetHeight = height;
        } else {
            targetHeight = (int) (((float) width) / aspectRatio);
            targetWidth = width;
        }
        this.scaledHeight = targetHeight;
        this.transformMatrix.reset();
        this.transformMatrix.setScale(((float) targetWidth) / ((float) width), ((float) targetHeight) / ((float) height), (float) (width / 2), (float) (height / 2));
        this.textureView.setTransform(this.transformMatrix);
    }

    /**
     * Only stores the size; the next measure pass uses it in onMeasure.
     */
    public final synchronized void setVideoSize(int width, int height) {
        this.videoWidth = width;
        this.videoHeight = height;
    }

    public int getScaledHeight() {
        return this.scaledHeight;
    }

    private synchronized void prepareMediaPlayer(boolean withSurface) {
        // Does nothing when a surface is required but missing, or when no URL is set. Otherwise
        // any existing player is released first.
        if (!(withSurface && this.surface == null)) {
            if (hasVideoUrl()) {
                releasePlayer();
                try {
                    this.mediaPlayer = new MediaPlayer();
                    // The first player's session id is kept, and every later player joins that
                    // session.
                    if (this.audioSessionId != 0) {
                        this.mediaPlayer.setAudioSessionId(this.audioSessionId);
                    } else {
                        this.audioSessionId = this.mediaPlayer.getAudioSessionId();
                    }
                    this.mediaPlayer.setOnPreparedListener(this.onPreparedListener);
                    this.mediaPlayer.setOnVideoSizeChangedListener(this.onVideoSizeChangedListener);
                    this.mediaPlayer.setOnCompletionListener(this.onCompletionListener);
                    this.mediaPlayer.setOnErrorListener(this.onErrorListener);
                    if (withSurface) {
                        this.mediaPlayer.setSurface(this.surface);
                    }
                    if (this.videoUrl != null) {
                        this.mediaPlayer.setDataSource(getContext(), Uri.parse(this.videoUrl));
                        this.mediaPlayer.setOnInfoListener(this.onInfoListener);
                    }
                    // Preparation is asynchronous; onPrepared moves state from 1 to 2.
                    this.mediaPlayer.prepareAsync();
                    this.state = 1;
                    this.stateSubject.post(new StateEvent(PlaybackState.Preparing));
                } catch (IOException e) {
                    this.state = -1;
                }
            }
        }
    }

    private synchronized void setVolumeAndIcon(boolean muted) {
        // The icon is updated even when no player exists; the volume is applied later by play.
        if (muted) {
            this.muteButton.setImageResource(R.drawable.ic_audio_off);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setVolume(0.0f, 0.0f);
            }
        } else {
            this.muteButton.setImageResource(R.drawable.ic_audio_on);
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setVolume(1.0f, 1.0f);
            }
        }
    }

    private synchronized boolean isInPlayableState() {
        boolean playable;
        // States 5 and anything outside the listed values with a player count as playable unless
        // listed here, so 2, 3, 4 and 6 are the playable ones.
        playable = (this.mediaPlayer == null || this.state == -1 || this.state == 0 || this.state == 1 || this.state == 5) ? false : true;
        return playable;
    }

    final synchronized void releasePlayer() {
        if (this.mediaPlayer != null) {
            // After reset and release the field is cleared and state returns to 0, so
            // isInPlayableState is false until a new player is prepared.
            this.mediaPlayer.reset();
            this.mediaPlayer.release();
            this.mediaPlayer = null;
            this.state = 0;
        }
    }

    final boolean hasVideoUrl() {
        return this.videoUrl != null;
    }

    public synchronized int getDuration() {
        // Returns -1 without a player, which the progress timer treats as unknown.
        return this.mediaPlayer != null ? this.mediaPlayer.getDuration() : -1;
    }

    public long getTotalWatchedTime() {
        // This also zeroes watchStartTime, so time played after this call counts only from the
        // next play.
        accumulateWatchedTime();
        return this.totalWatchedTime;
    }

    public synchronized int getCurrentPosition() {
        return this.mediaPlayer != null ? this.mediaPlayer.getCurrentPosition() : -1;
    }

    private synchronized boolean isPlayingNow() {
        return !(this.mediaPlayer == null || !this.mediaPlayer.isPlaying());
    }

    private void accumulateWatchedTime() {
        if (this.watchStartTime != 0) {
            // Example: start 10000 ms and now 25000 ms add 15000 ms to the total.
            this.totalWatchedTime += SystemClock.elapsedRealtime() - this.watchStartTime;
        }
        this.watchStartTime = 0;
    }
}
