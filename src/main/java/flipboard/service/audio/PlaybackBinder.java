/*
 * Carries a reference to the service to clients in the same process. A cleared reference makes
 * AudioPlayer report the service as unreachable.
 */
package flipboard.service.audio;

import android.os.Binder;

/**
 * Handed to the clients that bind to the MediaPlayerService; it gives them the running service.
 * The service clears the reference when it is destroyed.
 */
public class PlaybackBinder extends Binder {

    public MediaPlayerService service;

    PlaybackBinder(MediaPlayerService service) {
        this.service = service;
    }
}
