/*
 * Runs audio playback as an Android service: one AudioPlayer2 plays a track built from a FeedItem
 * or from a raw stream URL. The service keeps audio focus, a Wi-Fi lock, a foreground notification
 * and media-button handling in step with that player. Stream preparation is posted to a background
 * handler thread. The flags preparingStream and stopRequested coordinate that thread with
 * onPrepared, stop requests and the notification task, and they are guarded by synchronizing on
 * the service. Pausing, stopping buffering and errors arm a ten-minute timer task that calls
 * shutdown, and restarting playback cancels it. Player state changes and errors reach observers
 * through notifier as ServiceEvent values.
 */
package flipboard.service.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;
import flipboard.util.FlipLog;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Singleton playing audio stuff. It manages a media button BroadcastReceiver and a foreground
 * notification to expose controls to the system.
 */
public class MediaPlayerService extends Service
        implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, Observer {

    /**
     * Reuses the audio player's logger, so debug output from both classes lands in one log.
     */
    public static FlipLog log = AudioPlayer.log;

    /**
     * Points at the most recently constructed service; MusicIntentReceiver routes broadcasts
     * through it, and onDestroy clears it only while it still points at that object.
     */
    public static MediaPlayerService instance;

    /**
     * Set in onStartCommand and cleared by shutdown and onDestroy.
     */
    public static boolean running;
    AudioManager audioManager;
    /**
     * Created lazily by startStream and released and nulled by shutdown; many methods return early
     * or skip steps while it is null.
     */
    public AudioPlayer2 player;
    /**
     * Names MusicIntentReceiver; it is registered for media buttons in onCreate and is also the
     * target of the RemoteControlClient's pending intent.
     */
    ComponentName mediaButtonReceiver;
    /**
     * Created and registered by StatusUpdateCallback on the first notification update that finds a
     * player; unregistered in onDestroy.
     */
    RemoteControlClient remoteClient;
    /**
     * Lets setStream request focus only once and lets shutdown abandon it only when it is held.
     */
    private boolean hasAudioFocus;
    private PlaybackBinder binder;
    /**
     * Track being played or prepared; prepareStreamAsync reads its URL, and onPrepared compares
     * that URL with the player's data source.
     */
    public AudioTrack currentTrack;
    /**
     * Together with currentSection, this is the context playNext navigates; playStream leaves both
     * unchanged.
     */
    FeedItem currentItem;
    Section currentSection;
    /**
     * Null when WifiManager is unavailable; stopPlayer also nulls it, and nothing recreates it, so
     * later streams in this instance run without a lock.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    public final void onEvent(Object value, Object arg, Object extra) {
        // Registered on the player's stateNotifier in startStream; value is the player and arg is
        // its new state.
        AudioPlayer2 audioPlayer = (AudioPlayer2) value;
        AudioPlayer2.PlayerState state = (AudioPlayer2.PlayerState) arg;
        log.debug("notified in MediaPlayerService %s", state);
        notifier.notifyObservers(ServiceEvent.PLAYERSTATE_CHANGED, state);
        if (state == AudioPlayer2.PlayerState.ERROR) {
            // Zero error codes fall into onError's default branch, so handled is false, but the
            // notification refresh and the ten-minute shutdown timer still happen.
            onError(audioPlayer, 0, 0);
        }
    }

    /**
     * Set by stopBuffering to cancel a pending or in-flight preparation; setStream, startPlayer,
     * the prepare task and onPrepared clear it.
     */
    boolean stopRequested;
    /**
     * True from setStream until onPrepared or onError; while it is set, setStream only swaps
     * currentTrack and startPlayer does nothing.
     */
    boolean preparingStream;
    /**
     * A single timer thread runs both delayed shutdowns and notification refreshes, so those tasks
     * never overlap each other.
     */
    private final Timer timer;
    /**
     * At most one shutdown is pending at a time, because every place that schedules one cancels
     * the previous one first.
     */
    private TimerTask stopTask;
    private TimerTask notificationTask;
    /**
     * Why playback last changed; onAudioFocusChange auto-resumes on focus gain only when this is
     * "audioFocusLost". playItem and resumePlayback set it only while it is null.
     */
    private String lastReason;
    Observables.Notifier<MediaPlayerService, ServiceEvent, Object> notifier;
    /**
     * Handler on a dedicated thread, so that stream preparation does not run on the main looper.
     */
    private Handler taskHandler;
    /**
     * Owns the looper behind taskHandler; onDestroy quits it.
     */
    private HandlerThread taskThread;

    /**
     * Runs before onCreate, so it only builds the timer, the notifier and the started task thread.
     * A second instance logs an error and asks to stop, yet it still takes over the static
     * instance.
     */
    public MediaPlayerService() {
        if (instance != null) {
            FlipLog.MAIN.error("More than one MediaPlayerService instance!");
            stopSelf();
        }
        instance = this;
        timer = new Timer("mediaplayer-timer");
        notifier = new Observables.Notifier<>(this);
        taskThread = new HandlerThread("mediaplayer-tasks");
        taskThread.start();
        // Only posted Runnables are expected here; any Message that arrives is logged as an error.
        taskHandler = new Handler(taskThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                FlipLog.MAIN.error("Message: %s entirely unexpected!", msg);
            }
        };
    }

    @Override
    public void onCreate() {
        log.debug("onCreate called");
        super.onCreate();

        audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(this, MusicIntentReceiver.class);
        // With this registration, hardware media buttons arrive as ACTION_MEDIA_BUTTON broadcasts
        // handled by MusicIntentReceiver.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);

        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            // A full-mode lock keeps Wi-Fi up while streaming; setStream acquires it and
            // stopBuffering or stopPlayer release it.
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaplayerservice-wifilock");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        log.debug("onStartCommand called %s - %s - %s", intent, flags, startId);
        // The start intent's extras carry an "audio_action" code. Codes are acted on only while
        // currentSection is set, so a stream begun with playStream ignores them unless an earlier
        // item set a section.
        Bundle data = intent.getExtras();

        if (data != null && currentSection != null) {
            switch (data.getInt("audio_action")) {
                case 1001:
                    log.debug("remote button AUDIO_ACTION_PAUSE");
                    // While playing or preparing, pause means stopping buffering, which cancels
                    // preparation and marks the player STOPPED; otherwise it is a plain pause that
                    // keeps the notification.
                    if (isActive()) {
                        stopBuffering("remotePauseButton");
                    } else {
                        pausePlayer("remotePauseButton", false);
                    }
                    break;
                case 1004:
                    log.debug("remote button AUDIO_ACTION_PLAY");
                    resumePlayback("remotePlayButton");
                    break;
                case 1005:
                    log.debug("remote button AUDIO_ACTION_REMOVE");
                    stopPlayer(false);
                    break;
                case 1002:
                    log.debug("remote button AUDIO_ACTION_NEXT");
                    playNext(true, false, "remoteSkipForwardButton");
                    break;
                case 1003:
                    log.debug("remote button AUDIO_ACTION_PREVIOUS");
                    playNext(false, false, "remoteSkipBackButton");
                    break;
                case 1006:
                    // Opens the share screen for the current item in a new task, passing its URL,
                    // section and partner IDs, then broadcasts ACTION_CLOSE_SYSTEM_DIALOGS so the
                    // notification shade closes over it.
                    Intent shareIntent = new Intent(this, ShareActivity.class);
                    shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    shareIntent.putExtra(Intent.EXTRA_TEXT, currentItem.getSourceURL());
                    if (currentSection != null) {
                        shareIntent.putExtra("extra_section_id", currentSection.tocSection.getRemoteid());
                    }
                    shareIntent.putExtra("flipboard.extra.navigating.from", "notification");
                    shareIntent.putExtra("flipboard.extra.magazine.share.item.section.id", currentItem.getSectionID());
                    shareIntent.putExtra("flipboard.extra.magazine.share.item.partner.id", currentItem.getPartnerID());

                    startActivity(shareIntent);

                    sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
                    break;
            }
        }
        // Asks the system to restart the service and redeliver the last intent if the process is
        // killed.
        return Service.START_REDELIVER_INTENT | Service.START_STICKY;
    }

    /**
     * Replaying the current item with an existing player only restarts it. A different item must
     * pass AudioPlayer.isAudioItem; it then becomes current along with its section and is prepared
     * from a fresh AudioTrack. Null items are ignored.
     */
    public final void playItem(FeedItem item, Section section, String reason) {
        if (item != null) {
            // Keeps the earliest reason; stopBuffering, pausePlayer, onError and playNext
            // overwrite it.
            if (lastReason == null) {
                lastReason = reason;
            }

            if (player != null && item.equals(currentItem)) {
                startPlayer();
            } else {
                if (AudioPlayer.isAudioItem(item)) {
                    currentItem = item;
                    currentSection = section;
                    startStream(buildTrackInfo(item));
                } else {
                    FlipLog.MAIN.error("Item played in MediaPlayerService is not an audio item: %s",
                            item);
                }
            }
        }
    }

    /**
     * Plays a bare URL without feed context; the item and section used by playNext stay as they
     * were.
     */
    public final void playStream(String streamUrl, String title, String artist) {
        startStream(new AudioTrack(title, artist, streamUrl));
    }

    private void startStream(AudioTrack track) {
        if (player == null) {
            log.debug("initializing player");
            // The player is built and wired on first use only; later tracks reuse it until
            // shutdown releases it.
            player = new AudioPlayer2();
            player.setOnErrorListener(this);
            player.setOnInfoListener(this);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            // This observer drives onEvent; shutdown removes it before releasing the player.
            player.stateNotifier.addObserver(this);
            // A partial wake lock keeps the CPU running while the screen is off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        }
        setStream(track);
        // Refreshes the notification at once, so it already shows the new track while preparation
        // runs.
        scheduleNotification(false);
    }

    private boolean setStream(AudioTrack audioTrack) {
        // Returns false after a PLAYER_ERROR event if focus is refused. Otherwise it returns true,
        // whether it started a preparation or one was already running.
        log.debug("setStream %s", audioTrack.streamUrl);

        // A new stream cancels any pending idle shutdown.
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }

        if (!hasAudioFocus) {
            int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // could not get audio focus.
                FlipLog.MAIN.error("Did not receive audio focus, can't start playing. Result from focus request %s", result);
                notifier.notifyObservers(ServiceEvent.PLAYER_ERROR, null);
                return false;
            }
            hasAudioFocus = true;
        }

        if (wifiLock != null) {
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        }

        // Locks the same monitor as the prepare task, onPrepared and StatusUpdateTask, so the flag
        // checks and currentTrack agree.
        synchronized (this) {
            currentTrack = audioTrack;
            notifier.notifyObservers(ServiceEvent.SONG_CHANGED, audioTrack);

            if (stopRequested) {
                stopRequested = false;
            }

            // Example: track A is preparing when B is requested, so currentTrack becomes B and the
            // method returns; onPrepared for A then sees data source A differ from B and prepares
            // B.
            if (preparingStream) {
                log.debug("already preparing stream, returning");
                return true;
            }

            log.debug("set preparingStream to true");
            preparingStream = true;
            prepareStreamAsync();
        }
        return true;
    }

    public final void resumePlayback(String reason) {
        // A started or paused player is simply restarted. Otherwise, for a stopped, empty or
        // missing player, the last track is prepared again from scratch; with no track, nothing
        // happens.
        if (player != null && (player.isStarted() || player.isPaused())) {
            if (lastReason == null) {
                lastReason = reason;
            }
            startPlayer();
        } else {
            // restore player, restarting stream
            log.debug("Replaying last item");
            if (currentTrack != null) {
                startStream(currentTrack);
            }
        }
    }

    final void togglePlayback(String reason) {
        // STARTED pauses, PREPARED stops buffering, and any other state resumes; nothing happens
        // without a player.
        if (player != null) {
            if (player.state == AudioPlayer2.PlayerState.STARTED) {
                pausePlayer(reason, false);
            } else if (player.state == AudioPlayer2.PlayerState.PREPARED) {
                stopBuffering(reason);
            } else {
                resumePlayback(reason);
            }
        }
    }

    private void prepareStreamAsync() {
        // Runs on the task thread, so resetting and setting the data source never block the
        // caller.
        Runnable prepareTask = new Runnable() {
            @Override
            public void run() {
                // Every preparation starts from a reset player, so it can accept a new data
                // source.
                player.resetPlayer(false);
                player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The URL is captured here; if currentTrack changes afterwards, onPrepared detects
                // the mismatch and prepares again.
                String url = currentTrack.streamUrl;
                synchronized (MediaPlayerService.this) {
                    // A stopBuffering between posting and running cancels the preparation here;
                    // both flags are cleared, so the next setStream can prepare.
                    if (stopRequested) {
                        stopRequested = false;
                        preparingStream = false;
                        return;
                    }
                }

                try {
                    player.setDataSource(url);
                    // prepareAsync returns at once; success arrives in onPrepared and failures
                    // arrive through onError.
                    player.prepareAsync();
                } catch (Exception e) {
                    FlipLog.MAIN.errorThrowable(e);
                    // Failures from setDataSource or prepareAsync go through onError with code
                    // 8800001, which shares the MEDIA_ERROR_UNKNOWN branch and resets the player.
                    onError(player, 8800001, 0);
                }
            }
        };

        taskHandler.post(prepareTask);
    }

    public final void stopBuffering(String reason) {
        log.debug("stop buffering");

        // Does nothing besides recording the reason when there is no player.
        this.lastReason = reason;
        synchronized (this) {
            if (player == null) {
                return;
            }

            // A preparation in flight sees this flag, either in the prepare task or in onPrepared,
            // which then calls stopPlayer(true) instead of starting.
            stopRequested = true;
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }

        stopTask = new TimerTask() {
            @Override
            public void run() {
                shutdown();
            }
        };

        // 1e3 * 60 * 10 = 600000 ms, so the service shuts itself down after ten idle minutes
        // unless playback restarts first.
        timer.schedule(stopTask, (long) 1e3 * 60 * 10);

        player.setState(AudioPlayer2.PlayerState.STOPPED, true);
        scheduleNotification(false);
    }

    final void pausePlayer(String reason, boolean force) {
        // Stop audio, keep wake lock
        this.lastReason = reason;

        if (player == null) {
            return;
        }

        // A player that is still only PREPARED is treated as buffering and stopped rather than
        // paused.
        if (player.state == AudioPlayer2.PlayerState.PREPARED) {
            stopBuffering(reason);
        } else {
            player.pause();
            if (force) {
                // A forced pause removes the notification and leaves the foreground state; a
                // normal pause refreshes the notification instead. In both cases the Wi-Fi lock
                // stays held.
                stopForeground(true);
            } else {
                scheduleNotification(false);
            }

            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }

            stopTask = new TimerTask() {
                @Override
                public void run() {
                    shutdown();
                }
            };

            timer.schedule(stopTask, (long) 1e3 * 60 * 10);
        }
    }

    public final void startPlayer() {
        // Cancels the idle shutdown and clears any stop request. While a preparation runs it
        // returns without starting, because onPrepared calls this again once the data source
        // matches. It requires a non-null player.
        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }

        synchronized (MediaPlayerService.this) {
            if (stopRequested) {
                stopRequested = false;
            }
            if (preparingStream) {
                return;
            }
        }

        player.start();
        scheduleNotification(false);
    }

    public final void scheduleNotification(boolean deferred) {
        // Replaces any pending refresh with a new StatusUpdateTask; a deferred refresh waits 350
        // ms, so a burst of calls collapses into one build.
        if (player == null) {
            return;
        }

        if (notificationTask != null) {
            notificationTask.cancel();
            notificationTask = null;
        }

        notificationTask = new StatusUpdateTask(this);
        timer.schedule(notificationTask, deferred ? 350 : 0);
    }

    private void stopPlayer(boolean keepService) {
        // Stops audible playback and releases and discards the Wi-Fi lock. keepService true keeps
        // the notification and arms the ten-minute shutdown, while false shuts down right away.
        log.debug("stopMediaPlayer");

        if (player != null && player.state != AudioPlayer2.PlayerState.EMPTY && player.isPlaying()) {
            player.stop();
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }

        if (keepService) {
            if (stopTask != null) {
                stopTask.cancel();
                stopTask = null;
            }
            scheduleNotification(false);

            stopTask = new TimerTask() {
                @Override
                public void run() {
                    shutdown();
                }

            };

            timer.schedule(stopTask, (long) 1e3 * 60 * 10);
        } else {
            shutdown();
        }
    }

    public final void shutdown() {
        // Each step is guarded, so repeated calls are harmless; it may run on the timer thread
        // when a stop task fires. The order is foreground, pending shutdown, focus, player,
        // observers, then stopSelf.
        log.debug("stop service");

        stopForeground(true);

        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }

        if (hasAudioFocus) {
            audioManager.abandonAudioFocus(this);
            hasAudioFocus = false;
        }

        if (player != null) {
            // The observer is removed before release, so the released player no longer reports
            // into onEvent.
            player.stateNotifier.removeObserver(this);
            player.release();
            player = null;
        }

        // PlaybackInfo is built only when someone listens, preferring the feed item and falling
        // back to the raw track; with neither, observers get null.
        if (notifier.observerCount() > 0) {
            AudioPlayer.PlaybackInfo info = null;
            if (currentItem != null) {
                info = new AudioPlayer.PlaybackInfo(currentItem, currentSection, "reset");
            } else if (currentTrack != null) {
                info = new AudioPlayer.PlaybackInfo(currentTrack.streamUrl, currentTrack.title, currentTrack.imageUrl, "reset");
            }

            notifier.notifyObservers(ServiceEvent.STOP_SERVICE, info);
        }

        stopSelf();

        running = false;
    }

    public final void cancelNotification() {
        // Cancels only a pending refresh; a notification already shown stays until stopForeground.
        if (notificationTask != null) {
            notificationTask.cancel();
            notificationTask = null;
        }
    }

    @Override
    public void onDestroy() {
        log.debug("MediaPlayerService being destroyed");

        running = false;
        // A newer service that has already replaced instance is left in place.
        if (instance == this) {
            instance = null;
        }

        shutdown();

        // shutdown does not cancel a pending refresh, so it is cancelled here; this stops a late
        // task from calling startForeground on a destroyed service.
        if (notificationTask != null) {
            notificationTask.cancel();
            notificationTask = null;
        }

        if (binder != null) {
            // Detaches the binder, so clients still holding it no longer reach this service.
            binder.service = null;
            binder = null;
        }

        notifier.removeAllObservers();
        // Drops pending prepare tasks before quitting the looper.
        taskHandler.removeCallbacksAndMessages(null);
        taskHandler.getLooper().quit();
        taskThread.quit();
        taskHandler = null;
        taskThread = null;

        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        if (remoteClient != null) {
            audioManager.unregisterRemoteControlClient(remoteClient);
        }

        super.onDestroy();
        log.debug("okay done destroying");
    }

    public final void setCurrentItem(FeedItem currentItem, Section currentSection) {
        // Sets context without starting playback; currentTrack becomes null if neither the item
        // nor its first inline item has an audio URL.
        this.currentItem = currentItem;
        this.currentSection = currentSection;
        currentTrack = buildTrackInfo(currentItem);
    }

    final void playNext(boolean next, boolean skipLast, String reason) {
        // Searches the section's items from the current one for the next playable item, in either
        // direction. A match is audio with autoplay, or has an audio first inline item. Without
        // skipLast it wraps once around the ends. With no match, playback pauses and the
        // notification goes; with no section, the service shuts down.
        log.debug("playNext Item %s - %s, currentSection %s", next, skipLast, currentSection != null ? currentSection.dbId : "null");
        if (currentTrack != null) {
            lastReason = reason;
        }

        if (currentSection != null) {
            Section section = currentSection;
            FeedItem current = currentItem;
            boolean wrapAround = !skipLast;
            List<FeedItem> items = section.items;
            FeedItem nextItem = null;

            if (current != null) {
                int start = 0;
                // Locates the current item by equals; if it is absent, start equals items.size()
                // and the loop below never runs.
                while (start < items.size() && !items.get(start).equals(current)) {
                    start++;
                }
                if (start >= 0) {
                    boolean wrapped = false;
                    boolean found = false;
                    int index = start;
                    while (index >= 0 && index < items.size() && !found) {
                        // Example: items [A audio, B text, C current] going forward with wrap
                        // gives start=2; since 2+1==3 the index wraps to 0 and A is chosen.
                        if (!wrapped && next && wrapAround && index + 1 == items.size()) {
                            index = 0;
                            wrapped = true;
                        } else if (!wrapped && !next && wrapAround && index == 0) {
                            index = items.size() - 1;
                            wrapped = true;
                        } else {
                            if (wrapped && index == start) {
                                // went all the way around, back at the current item
                                FeedItem startItem = items.get(index);
                                // The starting item is accepted only if it is itself playable, so
                                // a lone audio item in a section replays itself.
                                if (startItem.isAudio() && startItem.getCanAutoplay()) {
                                    nextItem = startItem;
                                } else if (startItem.getInlineItems() != null
                                        && startItem.getInlineItems().size() > 0
                                        && startItem.getInlineItems().get(0).isAudio()
                                        && startItem.getInlineItems().get(0).getCanAutoplay()) {
                                    nextItem = startItem;
                                }
                                break;
                            }
                            // Without wrap, stepping past either end leaves the range and the
                            // bounds check stops the search with no item found.
                            index = next ? index + 1 : index - 1;
                        }
                        if (index < 0 || index >= items.size()) {
                            break;
                        }
                        log.debug("trying to find %s item %s - %s - %s", next ? "next" : "previous", index, items.get(index));
                        FeedItem candidate = items.get(index);
                        if (candidate.isAudio() && candidate.getCanAutoplay()) {
                            nextItem = candidate;
                            found = true;
                        } else if (candidate.getInlineItems() != null
                                && candidate.getInlineItems().size() > 0
                                && candidate.getInlineItems().get(0).isAudio()
                                && candidate.getCanAutoplay()) {
                            nextItem = candidate;
                            found = true;
                        }
                    }
                }
            }
            log.debug("found nextItem %s", nextItem);

            if (nextItem != null) {
                playItem(nextItem, currentSection, reason);
            } else {
                // Nothing playable was found, so playback is paused with force, which removes the
                // notification and arms the idle shutdown.
                pausePlayer("playbackFinished", true);
            }
        } else {
            lastReason = "playbackFinished";
            // Without a section there is nothing to navigate, so the service is shut down
            // entirely.
            stopPlayer(false);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Four outcomes, under the service lock: a pending stop keeps the service and arms
        // shutdown, and a missing data source stops everything. A data source matching
        // currentTrack starts playback. Otherwise the track changed during preparation, so a new
        // preparation begins.
        synchronized (MediaPlayerService.this) {
            log.debug("prepared - %s - %s", currentTrack.streamUrl, player.dataSource);
            preparingStream = false;

            if (stopRequested) {
                stopRequested = false;
                stopPlayer(true);
            } else if (player.dataSource == null) {
                stopPlayer(false);
            } else if (player.dataSource != null && currentTrack.streamUrl.equals(player.dataSource)) {
                startPlayer();
            } else {
                preparingStream = true;
                prepareStreamAsync();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Whatever the code, it clears the preparing flag and tells observers the extra code. It
        // then drops the foreground state, refreshes the notification and arms the ten-minute
        // shutdown.
        boolean handled;
        lastReason = "reset";
        synchronized (MediaPlayerService.this) {
            if (preparingStream) {
                preparingStream = false;
            }
        }
        notifier.notifyObservers(ServiceEvent.PLAYER_ERROR, extra);
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                log.debug("onError MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK %s - %s", what, extra);
                // When MediaPlayer itself reports the error, returning false makes it go on to
                // call onCompletion, which advances through playNext.
                handled = false;
                break;
            case MediaPlayer.MEDIA_ERROR_UNKNOWN:
            case 8800001:
                log.debug("onError MEDIA_ERROR_UNKNOWN %s - %s", what, extra);
                if (player != null) {
                    player.reset();
                }
                handled = true;
                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                log.debug("onError MEDIA_ERROR_SERVER_DIED %s - %s", what, extra);
                // A dead media server tears down the whole service; with the player then null, the
                // notification refresh below does nothing.
                stopPlayer(false);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        stopForeground(true);
        scheduleNotification(false);

        if (stopTask != null) {
            stopTask.cancel();
            stopTask = null;
        }

        stopTask = new TimerTask() {
            @Override
            public void run() {
                shutdown();
            }
        };

        timer.schedule(stopTask, (long) 1e3 * 60 * 10);

        return handled;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:
                log.debug("onInfo MEDIA_INFO_BAD_INTERLEAVING - %s - %s", what, extra);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                log.debug("onInfo MEDIA_INFO_BUFFERING_END - %s - %s", what, extra);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                log.debug("onInfo MEDIA_INFO_BUFFERING_START - %s - %s", what, extra);
                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
                log.debug("onInfo MEDIA_INFO_METADATA_UPDATE - %s - %s", what, extra);
                break;
            case 703:
                log.debug("onInfo MEDIA_INFO_NETWORK_BANDWIDTH - %s - %s", what, extra);
                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
                log.debug("onInfo MEDIA_INFO_NOT_SEEKABLE - %s - %s", what, extra);
                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                log.debug("onInfo MEDIA_INFO_UNKNOWN - %s - %s", what, extra);
                break;
            default:
                log.debug("onInfo DEFAULT - %s - %s", what, extra);
                break;
        }
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // skipLast is true, so finishing the last item does not wrap to the start; playback pauses
        // and the notification is removed instead.
        playNext(true, true, "autoPlayAfterPlaybackFinished");
    }

    @Override
    public IBinder onBind(Intent intent) {
        log.debug("MediaPlayerService has been bound by intent %s", intent);
        // One binder is reused across binds; onDestroy detaches it from the service.
        if (binder == null) {
            binder = new PlaybackBinder(this);
        }
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log.debug("MediaPlayerService has been unbound by intent %s", intent);
        return super.onUnbind(intent);
    }

    public final boolean isActive() {
        // Counts a preparation as active even when a stop has been requested.
        return player != null && (player.isStarted() || preparingStream);
    }

    private AudioTrack buildTrackInfo(FeedItem item) {
        String artistName;
        String trackTitle;
        String streamUrl;

        AudioTrack trackInfo = null;
        FeedItem audioItem;

        // Uses the item's own audio URL, or else its first inline item's; with neither it returns
        // null.
        if (item.getAudioURL() == null) {
            if (item.getInlineItems() != null && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                audioItem = item.getInlineItems().get(0);
            } else {
                return trackInfo;
            }
        } else {
            audioItem = item;
        }

        artistName = audioItem.getArtist();
        // An empty artist falls back to the localized "posted by" text built from the poster.
        if (TextUtils.isEmpty(artistName) && audioItem.getPostedBy() != null) {
            artistName = Formatter.format(getResources().getString(R.string.posted_by_format), audioItem.getPostedBy());
        }
        streamUrl = audioItem.getAudioURL();
        trackTitle = audioItem.getStrippedTitle();

        trackInfo = new AudioTrack(trackTitle, artistName, streamUrl);
        trackInfo.description = audioItem.getDescription();

        // Only the small album-art URL is kept; without album art the image stays null.
        trackInfo.imageUrl = audioItem.getAlbumArtImage() != null ? audioItem.getAlbumArtImage().getSmallURL() : null;

        return trackInfo;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                log.debug("AUDIOFOCUS_GAIN");

                if (player == null && currentTrack != null) {
                    if (currentItem != null) {
                        playItem(currentItem, currentSection, "audioFocusGain");
                    } else {
                        startStream(currentTrack);
                    }
                } else if (player != null) {
                    // resume playback
                    player.setVolume(1.0f, 1.0f);
                    if (!player.isPlaying() && lastReason != null && lastReason.equals("audioFocusLost")) {
                        resumePlayback("audioFocusGain");
                    }
                } else {
                    stopPlayer(false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Lost focus for an unbounded amount of time: stop playback and
                // release media player
                log.debug("AUDIOFOCUS_LOSS");
                lastReason = "audioFocusLost";
                // A lasting loss shuts the service down rather than pausing.
                stopPlayer(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                log.debug("AUDIOFOCUS_LOSS_TRANSIENT");
                if (player.isPlaying()) {
                    pausePlayer("audioFocusLost", false);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lost focus for a short time, but it's ok to keep playing
                // at an attenuated level
                log.debug("AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                if (player.isPlaying()) {
                    // Ducked to 10% volume; the AUDIOFOCUS_GAIN branch restores 1.0.
                    player.setVolume(0.1f, 0.1f);
                }
                break;
        }
    }

    /**
     * Forwards broadcasts to the live service and ignores them when none exists.
     * Audio-becoming-noisy forces a pause, which removes the notification. Media buttons act only
     * on ACTION_UP, so each press is handled once, and STOP is mapped to a forced pause, not a
     * shutdown.
     */
    public static class MusicIntentReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            log.debug("intent received %s - %s - %s", intent, intent.getExtras(), intent.getAction());
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                if (instance != null) {
                    instance.pausePlayer("audioBecomingNoisy", true);
                }
            }
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                if (instance != null) {
                    KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    log.debug("key event %s", keyEvent);
                    if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                        switch (keyEvent.getKeyCode()) {
                            case KeyEvent.KEYCODE_HEADSETHOOK:
                                log.debug("media button KEYCODE_HEADSETHOOK");
                                // toggle
                                instance.togglePlayback("headSetHook");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                                log.debug("media button KEYCODE_MEDIA_PLAY_PAUSE");
                                // toggle
                                instance.togglePlayback("mediaButtonPlayPause");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_NEXT:
                                log.debug("media button KEYCODE_MEDIA_NEXT");
                                // next
                                instance.playNext(true, false, "mediaButtonNext");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                                log.debug("media button KEYCODE_MEDIA_PREVIOUS");
                                // prev
                                instance.playNext(false, false, "mediaButtonPrevious");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                                log.debug("media button KEYCODE_MEDIA_PAUSE");
                                instance.pausePlayer("mediaButtonPause", true);
                                break;
                            case KeyEvent.KEYCODE_MEDIA_PLAY:
                                log.debug("media button KEYCODE_MEDIA_PLAY");
                                instance.resumePlayback("mediaButtonPlay");
                                break;
                            case KeyEvent.KEYCODE_MEDIA_STOP:
                                log.debug("media button KEYCODE_MEDIA_STOP");
                                instance.pausePlayer("mediaButtonStop", true);
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Payloads: PLAYERSTATE_CHANGED carries the new state, PLAYER_ERROR the extra code or null,
     * SONG_CHANGED the AudioTrack, and STOP_SERVICE a PlaybackInfo or null.
     */
    public enum ServiceEvent {

        PLAYERSTATE_CHANGED,
        PLAYER_ERROR,
        SONG_CHANGED,
        STOP_SERVICE
    }

}
