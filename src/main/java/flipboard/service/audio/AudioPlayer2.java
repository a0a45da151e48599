/*
 * Wraps android.media.MediaPlayer so that its state can be read and observed, something the
 * platform class does not expose. Each transition method calls the platform method first and
 * records the new PlayerState only after it returns. start, pause and stop turn an
 * IllegalStateException into the ERROR state, while a failing prepareAsync leaves the state
 * unchanged and throws. AudioPlayer reads isStarted and isPaused to decide whether duration and
 * position can be asked for.
 */
package flipboard.service.audio;

import android.media.MediaPlayer;

import flipboard.toolbox.Observables;

import java.io.IOException;

/**
 * A MediaPlayer that keeps track of its own state and tells the observers of stateNotifier when
 * it changes. PREPARED stands for a stream that is being prepared (buffering).
 */
public class AudioPlayer2 extends MediaPlayer {

    public enum PlayerState {
        EMPTY,
        PREPARED,
        STARTED,
        PAUSED,
        STOPPED,
        ERROR
    }

    /**
     * Volatile because it can be read from threads other than the one driving the player.
     */
    public volatile PlayerState state = PlayerState.EMPTY;
    /** The stream last handed to setDataSource; null after a reset. */
    public volatile String dataSource;
    public final Observables.Notifier<AudioPlayer2, PlayerState, Object> stateNotifier = new Observables.Notifier<>(this);

    /**
     * With notify false, the state changes without telling the observers; resetPlayer(false)
     * relies on this.
     */
    public final void setState(PlayerState newState, boolean notify) {
        state = newState;
        if (notify) {
            stateNotifier.notifyObservers(newState, null);
        }
    }

    public final boolean isStarted() {
        return state == PlayerState.STARTED;
    }

    public final boolean isPaused() {
        return state == PlayerState.PAUSED;
    }

    /**
     * Resets the player to the empty state and forgets the data source; notify tells the observers.
     */
    public final void resetPlayer(boolean notify) {
        // The platform reset comes first; the source and state are cleared only if it returns.
        super.reset();
        dataSource = null;
        setState(PlayerState.EMPTY, notify);
    }

    @Override
    public void setDataSource(String path) throws IOException {
        super.setDataSource(path);
        dataSource = path;
    }

    @Override
    public void prepareAsync() {
        super.prepareAsync();
        // Set only after super returns, so a prepareAsync that throws leaves the old state in
        // place.
        setState(PlayerState.PREPARED, true);
    }

    @Override
    public void start() {
        // MediaPlayer throws IllegalStateException when called in a state that does not allow the
        // call; here that becomes an ERROR notification instead of an exception. pause and stop
        // follow the same pattern.
        try {
            super.start();
            setState(PlayerState.STARTED, true);
        } catch (IllegalStateException e) {
            setState(PlayerState.ERROR, true);
        }
    }

    @Override
    public void pause() {
        try {
            super.pause();
            setState(PlayerState.PAUSED, true);
        } catch (IllegalStateException e) {
            setState(PlayerState.ERROR, true);
        }
    }

    @Override
    public void stop() {
        try {
            super.stop();
            setState(PlayerState.STOPPED, true);
        } catch (IllegalStateException e) {
            setState(PlayerState.ERROR, true);
        }
    }

    @Override
    public void reset() {
        // The platform reset always notifies observers; call resetPlayer(false) to reset without a
        // notification.
        resetPlayer(true);
    }

    @Override
    public void release() {
        // After release the platform player cannot be used again, even though the state reads
        // EMPTY.
        super.release();
        dataSource = null;
        setState(PlayerState.EMPTY, true);
    }
}
