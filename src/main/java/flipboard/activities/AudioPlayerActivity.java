/*
 * Drives a full-screen player for the shared audio player. It mirrors the current track, its feed
 * item's author, like, share and activity counts, and the playback position, and turns button and
 * seek bar input into player calls. The activity registers as an observer of the player in
 * onCreate and reacts to song, state and error events in onEvent, re-posting UI work onto the UI
 * thread when events arrive on another thread. A Timer polls position and duration every 250 ms
 * while playbackActive is true and writes the labels and seek bar. Observers on the player and on
 * the current item are removed in onDestroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.app.flip.PageBitmap;
import flipboard.gui.AttributionTextBuilder;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLChameleonImageView;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.FLTextView2;
import flipboard.gui.FLToggleImageButton;
import flipboard.gui.Toaster;
import flipboard.gui.section.SectionItemState;
import flipboard.gui.section.SectionViewTracker;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.audio.AudioPlayer;
import flipboard.service.audio.AudioPlayer2;
import flipboard.service.audio.AudioTrack;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;
import flipboard.util.SocialActions;
import flipboard.util.TimeFormatter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as click listener for the like and share buttons, as seek bar listener, as commentary
 * observer for the current item and as observer of the audio player's events.
 */
public class AudioPlayerActivity extends FlipboardActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, FeedItem.CommentaryChangedObserver, Observer {
    /**
     * Shares the audio player's logger, so this screen's messages appear alongside the player's.
     */
    public static FlipLog log = AudioPlayer.log;

    private FLStaticTextView songTitleView;
    private FLStaticTextView songArtistView;
    private FLMediaView albumArtView;
    private ImageButton previousButton;
    private ImageButton nextButton;
    private View shareButton;
    FLToggleImageButton playPauseButton;
    FLStaticTextView remainingLabel;
    FLStaticTextView progressLabel;
    SeekBar progressBar;
    FLBusyView loadingSpinner;
    FLChameleonImageView likeButton;

    /**
     * Taken from the app manager in the constructor; it may be null there, which onCreate handles
     * by finishing and onResume by fetching it again.
     */
    AudioPlayer audioManager;

    /**
     * The primary item of the player's current item; this activity observes it for commentary
     * changes, so it must be detached before it is replaced or cleared.
     */
    FeedItem currentItem;

    /**
     * Whether playback is active; gates the progress timer and the seek bar labels
     */
    boolean playbackActive;

    /**
     * Null whenever no progress polling is scheduled; stopProgressTimer cancels and clears it.
     */
    private Timer progressTimer;

    public AudioPlayerActivity() {
        super();
        this.audioManager = flipboardManager.getAudioManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.AudioPlayerActivity");

        super.onCreate(savedInstanceState);

        // Ensure the audio manager is loaded before we initialize the view
        if (audioManager == null) {
            log.debug("onCreate audioMgr null");
            finish();
            return;
        }

        swipeEnabled = false;
        bottomSheetEnabled = true;

        setContentView(R.layout.audio_player);

        final FLStaticTextView songTitleView = (FLStaticTextView) findViewById(R.id.songTitle);
        this.songTitleView = songTitleView;

        final FLStaticTextView songArtistView = (FLStaticTextView) findViewById(R.id.songArtist);
        this.songArtistView = songArtistView;

        final FLMediaView albumArtView = (FLMediaView) findViewById(R.id.albumArt);
        this.albumArtView = albumArtView;

        final FLToggleImageButton playPauseButton = (FLToggleImageButton) findViewById(R.id.playPauseButton);
        this.playPauseButton = playPauseButton;

        final ImageButton previousButton = (ImageButton) findViewById(R.id.previousButton);
        this.previousButton = previousButton;

        final ImageButton nextButton = (ImageButton) findViewById(R.id.nextButton);
        this.nextButton = nextButton;

        final FLStaticTextView remainingLabel = (FLStaticTextView) findViewById(R.id.remainingLabel);
        this.remainingLabel = remainingLabel;

        final FLStaticTextView progressLabel = (FLStaticTextView) findViewById(R.id.progressLabel);
        this.progressLabel = progressLabel;

        final SeekBar progressBar = (SeekBar) findViewById(R.id.songProgressBar);
        this.progressBar = progressBar;

        final FLBusyView loadingSpinner = (FLBusyView) findViewById(R.id.loading_indicator_spinner);
        this.loadingSpinner = loadingSpinner;

        shareButton = findViewById(R.id.embed_share_button);
        likeButton = (FLChameleonImageView) findViewById(R.id.embed_like_button);

        // The seek bar stays disabled until playback starts; startProgressTimer enables it, and
        // onSongChanged and onPlaybackStopped disable it again.
        progressBar.setEnabled(false);
        progressBar.setOnSeekBarChangeListener(AudioPlayerActivity.this);

        // From here on onEvent can be called, so every view it touches is bound above; onDestroy
        // removes this registration.
        audioManager.addObserver(this);

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible spinner means a track is loading, so the button acts as stop rather
                // than play or pause.
                if (loadingSpinner.getVisibility() == View.VISIBLE) {
                    // Let the user cancel while the audio is still buffering
                    audioManager.stop("inAppBufferButton");
                } else if (playPauseButton.isChecked()) {
                    // The checked state stands for playing, so a checked button pauses and is
                    // unchecked at once, without waiting for the PAUSED event.
                    audioManager.pause("inAppPauseButton");
                    playPauseButton.setChecked(false);
                } else {
                    // With no bound service but a saved pending state, the pending action is set
                    // to "play" before the service is bound; with a bound service, playback
                    // resumes directly.
                    if (!audioManager.isServiceBound() && audioManager.pendingState != null) {
                        audioManager.pendingState.action = "play";
                        audioManager.bindPlayerService(false);
                    } else if (audioManager.isServiceBound()) {
                        audioManager.mediaPlayerService.resumePlayback("inAppPlayButton");
                    }
                    // The button shows playing at once after either branch; later
                    // PLAYERSTATE_CHANGED events set it again.
                    playPauseButton.setChecked(true);
                }
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Polling stops before switching tracks; onSongChanged then resets the progress,
                // and a STARTED state restarts the timer.
                stopProgressTimer();
                audioManager.playNext();
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopProgressTimer();
                audioManager.playPrevious();
            }
        });

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Fills the track panel and the social panel for the player's current item. Title, artist and
     * album art come from the AudioTrack, with a bundled default image when it has no image URL.
     * The social parts use the primary item of the player's current feed item. Sharing uses that
     * feed item, or its first inline item when the feed item has no audio URL and the inline item
     * has one. The method also moves the commentary observer from the previous primary item to the
     * new one and may prefetch the section's primary items.
     */
    private void updateSongInfo(AudioTrack track) {
        // Set before the player reports STARTED, so onProgressChanged updates the labels from this
        // point on.
        playbackActive = true;
        if (track.imageUrl != null) {
            ImageManager.createBuilder(albumArtView.getContext())
                    .load(track.imageUrl)
                    .loadIntoMediaView(albumArtView);
        } else {
            albumArtView.setBitmap(R.drawable.audio_album_artwork_default);
        }

        this.songTitleView.setText(track.title);
        this.songArtistView.setText(track.artist);

        // Detaching first stops the previous item's commentary changes from reaching this screen;
        // currentItem is then cleared and is set again only if the player has a current item.
        if (currentItem != null) {
            currentItem.removeObserver(this);
        }

        currentItem = null;
        if (audioManager.getCurrentItem() != null) {
            FeedItem item = audioManager.getCurrentItem();

            // Update like button state to match new item & service
            currentItem = item.getPrimaryItem();

            // The service config supplies the service icon and decides whether the like button
            // appears; an item with no service name leaves it null, which hides the like button.
            ConfigService service = null;
            if (currentItem.getService() != null) {
                service = flipboardManager.getConfigService(currentItem.getService());
            }

            // This swapped item is used only for logging and the share check below; currentItem
            // keeps the primary item.
            if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0) {
                FeedItem audioItem = item.getInlineItems().get(0);
                if (audioItem.getAudioURL() != null) {
                    item = audioItem;
                }
            }

            String authorIconUrl = null;
            if (currentItem.getAuthorImage() != null) {
                authorIconUrl = currentItem.getAuthorImage().getImage();
            }
            String authorDisplayName = currentItem.getAuthorDisplayName();
            String serviceIconUrl = null;
            if (service != null) {
                serviceIconUrl = service.icon32URL;
            }
            // The creation date is multiplied by 1000, treating it as seconds and passing
            // milliseconds. The fully qualified name is needed because the nested TimeFormatter
            // class below shadows the imported one inside this class.
            CharSequence time = flipboard.util.TimeFormatter.formatElapsed(this, currentItem.getDateCreated() * 1000L, false);
            log.debug("item %s", item);
            log.debug("%s - %s - %s - %s", authorIconUrl, authorDisplayName, serviceIconUrl, time);

            ImageView imageView = (ImageView) findViewById(R.id.status_author_icon);
            ImageManager.createBuilder(this).skipGifAnimation()
                    .load(authorIconUrl)
                    .placeholder(R.drawable.avatar_default)
                    .loadInto(imageView);

            FLStaticTextView authorLabelView = (FLStaticTextView) findViewById(R.id.status_author);
            authorLabelView.setText(authorDisplayName);
            authorLabelView.setTextColor(ContextCompat.getColor(this, R.color.author_color_inverted));
            authorLabelView.setShadowLayer(0.01f, 0, 2, 0x66000000);

            FLMediaView serviceIconView = (FLMediaView) findViewById(R.id.service_icon);
            ImageManager.createBuilder(this).load(serviceIconUrl).loadIntoMediaView(serviceIconView);

            FLTextView2 ageView = (FLTextView2) findViewById(R.id.status_age);
            // An empty elapsed-time text hides the age view with INVISIBLE, so it keeps its space.
            if (time.length() > 0) {
                ageView.setText(time.toString());
                ageView.setTextColor(ContextCompat.getColor(this, R.color.text_lightgray_inverted));
                ageView.setShadowLayer(0.01f, 0, 2, 0x66000000);
            } else {
                ageView.setVisibility(View.INVISIBLE);
            }


            if (likeButton != null) {
                // Liking needs a known service that allows it for this item. The icon is picked
                // for the service and the liked state, which counts only when the user has an
                // account for that service; refreshLikeButton then sets the checked state on the
                // UI thread.
                if (service == null || !currentItem.canLike(service)) {
                    likeButton.setVisibility(View.GONE);
                } else {
                    boolean selected = FlipboardManager.getInstance().getCurrentUser().getAccountForService(currentItem.getService()) != null && currentItem.isLiked();
                    likeButton.setImageResource(FlipboardUtils.getLikeIconRes(service, selected));
                    refreshLikeButton();
                    likeButton.setOnClickListener(this);
                    likeButton.setVisibility(View.VISIBLE);
                }
            }

            if (shareButton != null) {
                // Sharing depends on the possibly swapped item, not on currentItem.
                if (item.getCanShareLink()) {
                    shareButton.setOnClickListener(this);
                    shareButton.setVisibility(View.VISIBLE);
                } else {
                    shareButton.setVisibility(View.GONE);
                }
            }

            showProvenance(currentItem);

            // Observing starts only after the views are filled, so onCommentaryChanged refreshes
            // views already showing this item.
            currentItem.addObserver(this);

            // Prefetch the primary items of the section
            if (!currentItem.hasAnyActivity() && audioManager.getSection() != null && audioManager.getSection().hasItems()) {
                List<FeedItem> faves = new ArrayList<FeedItem>();
                for (FeedItem sectionItem : audioManager.getSection().items) {
                    faves.add(sectionItem.getPrimaryItem());
                }
                flipboardManager.prefetchItems(faves);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The local currentItem shadows the field: actions use the player's current item as it is,
        // not its primary item. Sharing also needs a section, while liking passes a section that
        // may be null.
        Section currentSection = null;
        if (audioManager != null) {
            currentSection = audioManager.getSection();
        }

        FeedItem currentItem = null;
        if (audioManager != null) {
            currentItem = audioManager.getCurrentItem();
        }

        if (currentItem != null) {
            if (v == likeButton) {
                SocialActions.toggleLike(currentItem, this, currentSection, "detail");
            } else if (v == shareButton && currentSection != null) {
                SocialActions.shareItem(this, currentItem, currentSection, "detail");
            }
        }
    }

    /**
     * Used for observing changes to currentItem's commentary (i.e. comments, likes, reposts)
     */
    @Override
    public void onCommentaryChanged(FeedItem item) {
        // Only changes to the item now shown matter, matched by id, so an item without an id is
        // ignored. Both updates are posted to the UI thread, so this callback does not need to run
        // there.
        if (currentItem != null && item.getId() != null && item.getId().equals(currentItem.getId())) {
            refreshLikeButton();
            final FeedItem changedItem = item;
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProvenance(changedItem);
                }
            });
        }
    }

    /**
     * Shows the activity counts text. When the item has no activity or the text is empty, the view
     * is hidden with INVISIBLE, keeping its space, and its text is cleared.
     */
    private void showProvenance(FeedItem item) {
        FLTextView2 provenanceTextView = (FLTextView2) findViewById(R.id.provenance);

        if (item.hasAnyActivity()) {
            String provenance = AttributionTextBuilder.getActivityCountsText(this, item);
            if (provenance.length() > 0) {
                provenanceTextView.setText(provenance);
                provenanceTextView.setVisibility(View.VISIBLE);
            } else {
                provenanceTextView.setVisibility(View.INVISIBLE);
                provenanceTextView.setText(null);
            }
        } else {
            provenanceTextView.setVisibility(View.INVISIBLE);
            provenanceTextView.setText(null);
        }
    }

    /**
     * Opens comments only when the player has both a current item and a section; otherwise the tap
     * does nothing.
     */
    public void openSocialCard(View v) {
        if (audioManager != null) {
            if (audioManager.getCurrentItem() != null && audioManager.getSection() != null) {
                SocialActions.openComments(audioManager.getCurrentItem(), audioManager.getSection(), this, "layout_item");
            }
        }
    }

    /**
     * The liked state is read inside the posted runnable, so it reflects currentItem when the
     * runnable runs, not when it was posted. The button is checked only if the user has an account
     * for the item's service and the item is liked.
     */
    private void refreshLikeButton() {
        if (currentItem != null) {
            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    boolean selected = FlipboardManager.getInstance().getCurrentUser().getAccountForService(currentItem.getService()) != null && currentItem.isLiked();
                    if (likeButton != null) {
                        likeButton.setChecked(selected);
                    }
                }
            });
        }
    }

    /**
     * Enables the seek bar and restarts the progress timer.
     */
    private void startProgressTimer() {
        progressBar.setEnabled(true);
        // Stopping first always leaves progressTimer null, so the check below always passes and
        // each call replaces any running timer with a fresh one.
        stopProgressTimer();
        if (progressTimer == null) {
            progressTimer = new Timer("audio-progress-bar");
            // The first tick comes after 100 ms, then one every 250 ms. Duration and position are
            // truncated to whole seconds, e.g. a position of 4870 ms becomes 4000, so the labels
            // change once a second. Reads happen on the timer thread, and label updates are posted
            // to the UI thread.
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (playbackActive) {
                        final long duration = (audioManager.getDuration() / 1000) * 1000;
                        final long position = (audioManager.getPosition() / 1000) * 1000;
                        flipboardManager.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateProgressAndRemainingLabels(duration, position);
                            }
                        });
                    } else {
                        // Once playback is no longer active, the task cancels its own timer from
                        // the timer thread.
                        stopProgressTimer();
                    }

                }
            }, 100, 250);
        }
    }

    /**
     * Writes the remaining time, clamped at zero, the elapsed time and a 0–100 seek bar
     * percentage.
     */
    private void updateProgressAndRemainingLabels(long duration, long position) {
        long remaining = duration - position;
        if (remaining <= 0) {
            remaining = 0;
        }
        remainingLabel.setText(Formatter.format("-%s", TimeFormatter.formatMillis(remaining)));

        String progress = TimeFormatter.formatMillis(position);
        progressLabel.setText(progress);

        // The percentage is computed from whole seconds: position 90500 and duration 180000 give
        // 90 / 180 * 100 = 50.
        Double percentDone = (double) (int) (position / 1000) / (int) (duration / 1000) * 100;
        int newProgress = percentDone.intValue();

        progressBar.setProgress(newProgress);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also runs when the timer calls setProgress, since fromUser is not checked; the labels
        // are then recomputed from the bar's percentage rather than the exact position. While
        // playback is inactive, the labels are left alone.
        if (!playbackActive) {
            return;
        }
        int duration = audioManager.getDuration();
        // E.g. progress 50 with duration 183500 gives 91000 elapsed and 92500 remaining.
        int newProgress = TimeFormatter.computeSeekMillis(seekBar.getProgress(), duration);
        progressLabel.setText(TimeFormatter.formatMillis(newProgress));

        int newRemaining = duration - newProgress;
        remainingLabel.setText(Formatter.format("-%s", TimeFormatter.formatMillis(newRemaining)));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Polling stops during a drag so timer updates do not move the bar while the user holds
        // it.
        stopProgressTimer();
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        stopProgressTimer();
        int duration = audioManager.getDuration();
        int newProgress = TimeFormatter.computeSeekMillis(seekBar.getProgress(), duration);
        // The seek is sent only when the service is active and has a player; the timer restarts
        // either way, which re-enables the bar.
        if (audioManager.isServiceActive()) {
            MediaPlayerService service = audioManager.mediaPlayerService;
            if (service.player != null) {
                service.player.seekTo(newProgress);
            }
        }
        startProgressTimer();
    }

    /**
     * Used to stop the timer.
     */
    final void stopProgressTimer() {
        // Repeated calls do nothing until a timer is started again.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
    }

    /**
     * Puts the bar at 0 and both labels at 0:00, with remaining shown as -0:00.
     */
    private void resetProgress() {
        progressBar.setProgress(0);
        progressLabel.setText(TimeFormatter.formatMillis(0));
        remainingLabel.setText(Formatter.format("-%s", TimeFormatter.formatMillis(0)));
    }

    @Override
    public final void onEvent(Object sender, final Object notificationType, final Object payload) {
        // Notification types are cast to AudioEvent, and PLAYERSTATE_CHANGED payloads to
        // PlayerState.
        AudioPlayer.AudioEvent type = ((AudioPlayer.AudioEvent) notificationType);

        log.debug("notified in AudioPlayer with %s", type);

        switch (type) {
            case SONG_CHANGED:
                onSongChanged();
                break;
            case PLAYERSTATE_CHANGED:
                onPlayerStateChanged((AudioPlayer2.PlayerState) payload);
                break;
            case AUDIO_BECAME_ACTIVE:
                // If the player became active with a loaded state, the screen is filled from it;
                // otherwise there is nothing to show and the screen closes.
                if (audioManager.isLoaded()) {
                    updateSongInfo(audioManager.getCurrentTrack());
                    // Loaded the saved audioManager state (e.g. we're playing, what song, playback progress)
                    // and update the UI accordingly
                    updatePlaybackControls();
                } else {
                    finish();
                }

                break;
            case AUDIO_BECAME_INACTIVE:
                onPlaybackStopped();
                break;
            case MEDIAPLAYERSERVICE_UNREACHABLE:
                onPlaybackStopped();
                break;
            case PLAYER_ERROR:
                // Error toasts appear only while the activity is resumed; the message depends on
                // whether the network is connected.
                if (resumed) {
                    if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        Toaster.show(this, getString(R.string.audio_error_message_check_internet_connection));
                    } else {
                        Toaster.show(this, getString(R.string.audio_error_title_unable_to_play_item));
                    }
                }
                break;
            default:
        }
    }

    /**
     * Starts showing a new track: polling stops, progress resets and the bar is disabled, the new
     * track's info is shown, and the spinner replaces the play/pause button until a STARTED or
     * PAUSED state swaps them back.
     */
    final void onSongChanged() {
        // Re-enter on the UI thread if needed
        if (!flipboardManager.isOnUiThread()) {
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSongChanged();
                }
            });
            return;
        }

        // Do some prep reset stuff
        stopProgressTimer();
        resetProgress();
        progressBar.setEnabled(false);

        // Show the new song's info while it loads
        updateSongInfo(audioManager.getCurrentTrack());
        ScreenUtil.setVisibility(loadingSpinner, View.VISIBLE);
        ScreenUtil.setVisibility(playPauseButton, View.GONE);
    }

    /**
     * Maps player states onto the controls. STARTED marks playback active, starts polling and
     * shows a checked play/pause button. PAUSED only shows an unchecked button, leaving
     * playbackActive and the timer as they are. PREPARED changes nothing. EMPTY, STOPPED and any
     * other state go to onPlaybackStopped.
     */
    final void onPlayerStateChanged(final AudioPlayer2.PlayerState newState) {
        if (!flipboardManager.isOnUiThread()) {
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPlayerStateChanged(newState);
                }
            });
            return;
        }
        switch (newState) {
            case PREPARED:
                break;
            case STARTED:
                playbackActive = true;
                startProgressTimer();
                ScreenUtil.setVisibility(loadingSpinner, View.GONE);
                ScreenUtil.setVisibility(playPauseButton, View.VISIBLE);
                playPauseButton.setChecked(true);
                break;
            case PAUSED:
                ScreenUtil.setVisibility(loadingSpinner, View.GONE);
                ScreenUtil.setVisibility(playPauseButton, View.VISIBLE);
                playPauseButton.setChecked(false);
                break;
            case EMPTY:
                onPlaybackStopped();
                break;
            case STOPPED:
                onPlaybackStopped();
                break;
            default:
                onPlaybackStopped();
                break;
        }
    }

    /**
     * Returns the controls to idle: playback inactive, timer stopped, progress reset, a visible
     * unchecked play/pause button, a hidden spinner and a disabled seek bar.
     */
    public final void onPlaybackStopped() {
        // re-enter on the UI thread
        if (!flipboardManager.isOnUiThread()) {
            flipboardManager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onPlaybackStopped();
                }
            });
            return;
        }
        playbackActive = false;
        stopProgressTimer();
        resetProgress();
        playPauseButton.setChecked(false);
        progressBar.setEnabled(false);

        ScreenUtil.setVisibility(loadingSpinner, View.GONE);
        ScreenUtil.setVisibility(playPauseButton, View.VISIBLE);
    }


    /**
     * Closes the screen and applies the fade-out exit transition.
     */
    public void clickedOutside(View v) {
        finish();
        onBackNavigated();
    }

    @Override
    protected final void onBackNavigated() {
        // No enter animation for the next screen, and a fade-out for this one.
        overridePendingTransition(0, R.anim.fade_out);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.AudioPlayerActivity");
        super.onResume();

        log.debug("onResume audioMgr %s", audioManager);
        // The player is fetched again if the constructor got none.
        if (audioManager == null) {
            audioManager = flipboardManager.getAudioManager();
        }
        // Only a loaded player has a track to show; otherwise the screen keeps what it last
        // displayed.
        if (audioManager.isLoaded()) {
            // Reflect the audio manager's current state in the UI
            updateSongInfo(audioManager.getCurrentTrack());
            updatePlaybackControls();
        }
    }

    /**
     * Synchronizes the UI display of the playback controls with the actual state of the underlying
     * AudioManager and MediaPlayerService e.g. are we playing, where's the progress tag, and loading spinner.
     */
    private void updatePlaybackControls() {
        // Sync the play/pause button
        playPauseButton.setChecked(audioManager.isPlaying());
        // Playback counts as running if the player says so or its bound service's media player is
        // playing; then polling starts and nothing else changes.
        if (audioManager.isPlaying() || (audioManager.isServiceBound() && audioManager.mediaPlayerService.player != null && audioManager.mediaPlayerService.player.isPlaying())) {
            startProgressTimer();
            this.playbackActive = true;
            return;
        }
        // For a loaded player that is not playing, the controls go idle, and the spinner replaces
        // the button while the player is still preparing.
        if (audioManager.isLoaded()) {
            progressBar.setEnabled(false);
            ScreenUtil.setVisibility(loadingSpinner, View.GONE);
            ScreenUtil.setVisibility(playPauseButton, View.VISIBLE);
            resetProgress();
            if (audioManager.isPreparing()) {
                ScreenUtil.setVisibility(loadingSpinner, View.VISIBLE);
                ScreenUtil.setVisibility(playPauseButton, View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        log.debug("audioPlayerActivity being destroyed");
        super.onDestroy();
        // Stops polling and removes both observer registrations, so the destroyed activity no
        // longer receives player or commentary events.
        stopProgressTimer();
        if (audioManager != null) {
            audioManager.removeObserver(this);
        }
        if (currentItem != null) {
            currentItem.removeObserver(this);
        }
        currentItem = null;
    }

    public final PageBitmap getPopupMenu() {
        return null;
    }

    @Override
    public final String getScreenName() {
        return "audio_player";
    }

    @Override
    public void finish() {
        // Adds the time since the last resume, when a resume time is set, to the inherited active
        // time. It reports the total for the player's section to SectionViewTracker, then returns
        // RESULT_OK with an empty intent.
        Intent data = new Intent();
        // Add the time we've been active to the total
        long activeTime = this.activeTime;
        if (resumeTime > 0)
            activeTime += System.currentTimeMillis() - resumeTime;
        Section section = null;
        if (audioManager != null) {
            section = audioManager.getSection();
        }
        if (section != null) {
            SectionViewTracker.trackers.emit(new SectionItemState(section, activeTime));
        }
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.AudioPlayerActivity");

        super.onStart();
    }


    /**
     * Time helpers local to this activity; inside the class they shadow the imported
     * flipboard.util.TimeFormatter.
     */
    static final class TimeFormatter {
        /**
         * Splits milliseconds into hours, minutes and seconds. Hours appear only when nonzero, and
         * only seconds are zero-padded, e.g. 3725000 gives "1:2:05" and 65000 gives "1:05".
         */
        static String formatMillis(long millis) {

            long millisInHour = 1000 * 60 * 60;
            int hours = (int) (millis / millisInHour);
            int minutes = (int) (millis % millisInHour) / (1000 * 60);
            int seconds = (int) ((((millis % millisInHour) % (1000 * 60))) / 1000);
            String hoursStr = "";
            if (hours > 0) {
                hoursStr += hours + ":";
            }
            return hoursStr + minutes + ":" + (seconds < 10 ? "0" + seconds : String.valueOf(seconds));
        }

        /**
         * Turns a 0–100 seek bar value into milliseconds at whole-second steps. The duration is
         * cut to whole seconds, scaled, cut again and multiplied back: 50 with 183500 gives 183 *
         * 0.5 = 91.5, so 91000.
         */
        static int computeSeekMillis(int progress, int duration) {
            double percent = (double) progress / 100;
            return (int) (duration / 1000 * percent) * 1000;
        }
    }
}
