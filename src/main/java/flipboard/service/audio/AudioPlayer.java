/*
 * Connects the app's screens to the MediaPlayerService and keeps a small amount of playback state
 * between them. A play request made while unbound is stored in pendingState, and the service is
 * started and bound. When the connection arrives, this player registers as the service's observer
 * and restores the pending item or stream, starting it if its action is "play". It then passes the
 * service's events on to its own observers as AudioEvents. When the service reports STOP_SERVICE,
 * the PlaybackInfo it sends becomes pendingState again and the player unbinds, so the next bind
 * can pick up where playback ended.
 */
package flipboard.service.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import flipboard.model.FeedItem;
import flipboard.service.Section;
import flipboard.toolbox.Observables;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageTracker;
import flipboard.util.FlipLog;

/**
 * The app's side of audio playback. It binds to the MediaPlayerService, passes the screens' play,
 * pause and skip requests on to it, and tells its observers (AudioEvent) what the service reports.
 * When the service stops, what was playing is kept in pendingState, so that a later bind can
 * restore it and, if its action is "play", play it again.
 */
public class AudioPlayer implements Observer<MediaPlayerService, MediaPlayerService.ServiceEvent, Object> {

    public static FlipLog log = FlipLog.getLogger("audio");

    /** The last audio player created, or null while there is none. */
    public static AudioPlayer instance;

    /**
     * AUDIO_BECAME_ACTIVE follows a connection and any restore. AUDIO_BECAME_INACTIVE follows the
     * service's STOP_SERVICE and carries its value. MEDIAPLAYERSERVICE_UNREACHABLE is sent when
     * bindService fails, when the binder is not a PlaybackBinder holding a service, and on
     * disconnect.
     */
    public enum AudioEvent {
        SONG_CHANGED,
        PLAYERSTATE_CHANGED,
        AUDIO_BECAME_ACTIVE,
        AUDIO_BECAME_INACTIVE,
        MEDIAPLAYERSERVICE_UNREACHABLE,
        PLAYER_ERROR
    }

    /** What a list shows for an audio item. */
    public enum PlaybackState {
        PLAYING,
        BUFFERING,
        NOT_PLAYING
    }

    /**
     * Enough to play a track again: the item and its section, or a bare stream. The reason says
     * why it was saved; action "play" makes the next bind start it.
     */
    public static class PlaybackInfo {
        public final FeedItem item;
        public final Section section;
        public final String streamUrl;
        public final String title;
        public final String imageUrl;
        public final String reason;
        /**
         * Not final: it is set after construction, and restore only acts on the value "play"; any
         * other value just loads the track without starting it.
         */
        public String action;

        /**
         * The stream fields stay null, so restore takes the item branch.
         */
        public PlaybackInfo(FeedItem item, Section section, String reason) {
            this.item = item;
            this.section = section;
            this.streamUrl = null;
            this.title = null;
            this.imageUrl = null;
            this.reason = reason;
        }

        /**
         * The item and section stay null, so restore builds an AudioTrack from the stream fields
         * instead.
         */
        public PlaybackInfo(String streamUrl, String title, String imageUrl, String reason) {
            this.item = null;
            this.section = null;
            this.streamUrl = streamUrl;
            this.title = title;
            this.imageUrl = imageUrl;
            this.reason = reason;
        }
    }

    private final Context context;
    /** The bound service; null while unbound. */
    public MediaPlayerService mediaPlayerService;
    /**
     * Written by playItem and playStream while unbound, and by STOP_SERVICE; read and cleared on
     * connect. While unbound, getCurrentItem and getSection fall back to it.
     */
    public PlaybackInfo pendingState;
    /**
     * True from a successful bindService until onServiceConnected runs; it stops bindPlayerService
     * from binding twice in that window.
     */
    private boolean binding;
    private final Observables.Notifier<AudioPlayer, AudioEvent, Object> notifier = new Observables.Notifier<>(this);

    /**
     * One instance for the player's whole life, so unbindService in onEvent is passed the same
     * connection that bindService registered.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            binding = false;
            // Any other binder, or a PlaybackBinder whose service was already cleared, gives null;
            // mediaPlayerService then stays null and observers hear that the service is
            // unreachable.
            MediaPlayerService service = binder instanceof PlaybackBinder ? ((PlaybackBinder) binder).service : null;
            log.debug("service connected %s", service);
            if (service == null) {
                notifier.notifyObservers(AudioEvent.MEDIAPLAYERSERVICE_UNREACHABLE, null);
                return;
            }
            mediaPlayerService = service;
            // Registered before restore runs, so any event the service sends while restoring is
            // already passed on to this player's observers.
            service.notifier.addObserver(AudioPlayer.this);
            PlaybackInfo info = pendingState;
            // Read-and-clear: once a service is bound, getCurrentItem reads the service, so the
            // saved state must not be applied again on a later connection.
            pendingState = null;
            if (info != null) {
                restore(service, info);
            }
            // Sent after restore, so observers that query the player on this event already see the
            // restored track.
            notifier.notifyObservers(AudioEvent.AUDIO_BECAME_ACTIVE, null);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            log.debug("service disconnected");
            // Called when the connection is lost; the observer is removed so the lost service's
            // events no longer reach this player.
            if (mediaPlayerService != null) {
                mediaPlayerService.notifier.removeObserver(AudioPlayer.this);
                mediaPlayerService = null;
            }
            notifier.notifyObservers(AudioEvent.MEDIAPLAYERSERVICE_UNREACHABLE, null);
        }
    };

    public AudioPlayer(Context context) {
        this.context = context.getApplicationContext();
        instance = this;
    }

    public void addObserver(Observer<AudioPlayer, AudioEvent, Object> observer) {
        notifier.addObserver(observer);
    }

    public void removeObserver(Observer<AudioPlayer, AudioEvent, Object> observer) {
        notifier.removeObserver(observer);
    }

    /**
     * Binds to the MediaPlayerService (creating it); startService also starts it, so that it keeps
     * playing when unbound. A bind already under way is not repeated.
     */
    public void bindPlayerService(boolean startService) {
        // Already bound, or a bind is still under way: the callbacks of the first bind will
        // deliver the service.
        if (mediaPlayerService != null || binding) {
            return;
        }
        Intent intent = new Intent(context, MediaPlayerService.class);
        if (startService) {
            // Started before binding, so that the service is not tied to the binding alone and can
            // keep playing once this player unbinds.
            context.startService(intent);
        }
        // bindService returns false when it cannot bind; binding then stays false, so a later call
        // tries again.
        binding = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        if (!binding) {
            notifier.notifyObservers(AudioEvent.MEDIAPLAYERSERVICE_UNREACHABLE, null);
        }
    }

    private void restore(MediaPlayerService service, PlaybackInfo info) {
        // An item takes priority over a stream. With neither set, only the action is applied.
        if (info.item != null) {
            service.setCurrentItem(info.item, info.section);
        } else if (info.streamUrl != null) {
            // A restored stream track has no artist.
            AudioTrack track = new AudioTrack(info.title, null, info.streamUrl);
            track.imageUrl = info.imageUrl;
            service.currentTrack = track;
        }
        if ("play".equals(info.action)) {
            // Resumes with the reason recorded when the state was saved.
            service.resumePlayback(info.reason);
        }
    }

    /**
     * Events of the bound service, passed on as AudioEvents. When the service stops, what it played
     * becomes the pending state and the player unbinds.
     */
    @Override
    public void onEvent(MediaPlayerService service, MediaPlayerService.ServiceEvent event, Object value) {
        switch (event) {
            case PLAYERSTATE_CHANGED:
                notifier.notifyObservers(AudioEvent.PLAYERSTATE_CHANGED, value);
                break;
            case PLAYER_ERROR:
                notifier.notifyObservers(AudioEvent.PLAYER_ERROR, value);
                break;
            case SONG_CHANGED:
                notifier.notifyObservers(AudioEvent.SONG_CHANGED, value);
                break;
            case STOP_SERVICE:
                // The observer is removed from the stopping service first, so it sends nothing
                // more to this player.
                service.notifier.removeObserver(this);
                // Any other value leaves the earlier pendingState in place.
                if (value instanceof PlaybackInfo) {
                    pendingState = (PlaybackInfo) value;
                }
                // Unbinds only when the stopping service is the one bound here. The field is
                // cleared first, so isServiceBound is already false while unbinding.
                if (mediaPlayerService == service) {
                    mediaPlayerService = null;
                    context.unbindService(connection);
                }
                notifier.notifyObservers(AudioEvent.AUDIO_BECAME_INACTIVE, value);
                break;
        }
    }

    public boolean isServiceBound() {
        return mediaPlayerService != null;
    }

    /** Bound to a service that has not shut down. */
    public boolean isServiceActive() {
        // MediaPlayerService.running is the service's static flag; the service can still be bound
        // after it has set the flag to false.
        return mediaPlayerService != null && MediaPlayerService.running;
    }

    /** A track is known to the bound service. */
    public boolean isLoaded() {
        return getCurrentTrack() != null;
    }

    public boolean isPlaying() {
        // The field is read once into a local, so the null check and the later use see the same
        // service even if the field is cleared in between.
        MediaPlayerService service = mediaPlayerService;
        return service != null && service.player != null && service.player.isStarted();
    }

    public boolean isPaused() {
        MediaPlayerService service = mediaPlayerService;
        return service != null && service.player != null && service.player.isPaused();
    }

    /** The bound service is preparing (buffering) a stream. */
    public boolean isPreparing() {
        MediaPlayerService service = mediaPlayerService;
        return service != null && service.preparingStream;
    }

    public AudioTrack getCurrentTrack() {
        MediaPlayerService service = mediaPlayerService;
        return service != null ? service.currentTrack : null;
    }

    /**
     * Unlike getCurrentTrack, this falls back to the saved state while unbound, so a list can
     * still mark the item that was last played.
     */
    public FeedItem getCurrentItem() {
        MediaPlayerService service = mediaPlayerService;
        if (service != null) {
            return service.currentItem;
        }
        return pendingState != null ? pendingState.item : null;
    }

    public Section getSection() {
        MediaPlayerService service = mediaPlayerService;
        if (service != null) {
            return service.currentSection;
        }
        return pendingState != null ? pendingState.section : null;
    }

    /** Length of the current track in ms; 0 while nothing is started or paused. */
    public int getDuration() {
        MediaPlayerService service = mediaPlayerService;
        AudioPlayer2 player = service != null ? service.player : null;
        // Both values are read only in the started or paused state. PREPARED here means the stream
        // is still buffering, so 0 is returned then as well.
        return player != null && (player.isStarted() || player.isPaused()) ? player.getDuration() : 0;
    }

    /** Position in the current track in ms; 0 while nothing is started or paused. */
    public int getPosition() {
        MediaPlayerService service = mediaPlayerService;
        AudioPlayer2 player = service != null ? service.player : null;
        return player != null && (player.isStarted() || player.isPaused()) ? player.getCurrentPosition() : 0;
    }

    /** Plays the item; while unbound it becomes the pending state and the service is started. */
    public void playItem(FeedItem item, Section section, String reason) {
        // While unbound, this replaces any earlier pending state; its "play" action makes
        // onServiceConnected start the item as soon as the bind completes.
        if (mediaPlayerService != null) {
            mediaPlayerService.playItem(item, section, reason);
        } else {
            pendingState = new PlaybackInfo(item, section, reason);
            pendingState.action = "play";
            bindPlayerService(true);
        }
    }

    /** Plays a bare stream; while unbound it becomes the pending state and the service is started. */
    public void playStream(String streamUrl, String title, String artist, String reason) {
        if (mediaPlayerService != null) {
            // The reason is not passed on when bound; it is kept only in the pending state.
            mediaPlayerService.playStream(streamUrl, title, artist);
        } else {
            pendingState = new PlaybackInfo(streamUrl, title, null, reason);
            pendingState.action = "play";
            bindPlayerService(true);
        }
    }

    public void pause(String reason) {
        if (mediaPlayerService != null) {
            mediaPlayerService.pausePlayer(reason, false);
        }
    }

    /** Stops the stream (also while it is still buffering); the service shuts down later. */
    public void stop(String reason) {
        if (mediaPlayerService != null) {
            // Nothing happens while unbound.
            mediaPlayerService.stopBuffering(reason);
        }
    }

    public void playNext() {
        if (mediaPlayerService != null) {
            // The first argument gives the direction: true here and false in playPrevious. The
            // string is the reason reported to the service.
            mediaPlayerService.playNext(true, false, "inAppNextButton");
        }
    }

    public void playPrevious() {
        if (mediaPlayerService != null) {
            mediaPlayerService.playNext(false, false, "inAppPreviousButton");
        }
    }

    /** Audio of its own, or as its first inline item. */
    public static boolean isAudioItem(FeedItem item) {
        // The item must not be null. Only the first inline item is checked, so audio in later
        // inline items does not count.
        if (item.getAudioURL() != null) {
            return true;
        }
        return item.getInlineItems() != null && item.getInlineItems().size() > 0
                && item.getInlineItems().get(0).getAudioURL() != null;
    }

    /** Logs a user's request to play item in section (a playback usage event on the item). */
    public static void onPlayRequested(FeedItem item, Section section) {
        // The event is attributed to the item's own service value and submitted at once.
        UsageTracker.itemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.playback, section, item, item.getService()).submit();
    }

}
