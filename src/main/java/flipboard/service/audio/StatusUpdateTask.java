/*
 * Runs on the service's timer thread, reads whether playback counts as active under the service
 * lock, and asks AudioNotificationBuilder to prepare a notification that StatusUpdateCallback
 * applies.
 */
package flipboard.service.audio;

import flipboard.notifications.AudioNotificationBuilder;

import java.util.TimerTask;

/**
 * Timer task that builds the audio notification for the track and
 * playback state known to the given MediaPlayerService.
 */
final class StatusUpdateTask extends TimerTask {

    final MediaPlayerService service;
    /**
     * Always false as constructed here.
     */
    final boolean showContentTitle;

    StatusUpdateTask(MediaPlayerService service) {
        this.service = service;
        this.showContentTitle = false;
    }

    @Override
    public void run() {
        boolean playbackActive;

        synchronized (service) {
            if (service.player == null) {
                return;
            }

            // A preparation counts as active unless a stop is pending; PAUSED and STOPPED never
            // count.
            playbackActive =
                    (service.preparingStream && !service.stopRequested) ||
                            (service.player.state == AudioPlayer2.PlayerState.STARTED) ||
                            (service.player.state == AudioPlayer2.PlayerState.PREPARED);
        }

        AudioNotificationBuilder notificationBuilder = new AudioNotificationBuilder(showContentTitle, service.currentTrack, playbackActive);
        notificationBuilder.prepare(service.getBaseContext())
                .subscribe(new StatusUpdateCallback(this, notificationBuilder));
    }

}
