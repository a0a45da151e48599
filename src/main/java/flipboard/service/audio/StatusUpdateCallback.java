/*
 * Receives the notification that AudioNotificationBuilder.prepare emits for a StatusUpdateTask. It
 * puts the service in the foreground with it, then mirrors the current track and player state onto
 * a RemoteControlClient, creating and registering that client on first use.
 */
package flipboard.service.audio;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;

import flipboard.notifications.AudioNotificationBuilder;
import flipboard.toolbox.rx.EmptyObserver;

/**
 * Observer that receives the built notification, puts the service in the
 * foreground with it and updates the RemoteControlClient.
 */
final class StatusUpdateCallback extends EmptyObserver {

    final StatusUpdateTask task;
    final AudioNotificationBuilder builder;

    StatusUpdateCallback(StatusUpdateTask task, AudioNotificationBuilder builder) {
        this.task = task;
        this.builder = builder;
    }

    @Override
    public void onNext(Object notificationObject) {
        Notification notification = (Notification) notificationObject;

        // Reusing the builder's notification id makes each update replace the previous
        // notification instead of adding one.
        task.service.startForeground(builder.notificationId, notification);

        // update RemoteControlClient to reflect song, player state
        MediaPlayerService service = task.service;
        AudioTrack track = service.currentTrack;
        Bitmap bitmap = builder.albumArt;

        // The player may have been released while the notification was being built; in that case
        // only the notification is updated.
        if (service.player != null) {
            if (service.remoteClient == null) {
                Intent startServiceIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                startServiceIntent.setComponent(service.mediaButtonReceiver);
                // The pending intent broadcasts to MusicIntentReceiver, so remote-control buttons
                // follow the same path as hardware media keys.
                service.remoteClient = new RemoteControlClient(PendingIntent.getBroadcast(service, 0, startServiceIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                service.audioManager.registerRemoteControlClient(service.remoteClient);
            }
            // Only PAUSED and STOPPED show as paused; every other state, including PREPARED and
            // ERROR, shows as playing.
            int state = RemoteControlClient.PLAYSTATE_PLAYING;
            switch (service.player.state) {
                case PAUSED:
                case STOPPED:
                    state = RemoteControlClient.PLAYSTATE_PAUSED;
                    break;
            }

            service.remoteClient.setPlaybackState(state);
            service.remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
            // Passing true clears earlier metadata, so fields from the previous track do not
            // linger.
            service.remoteClient.editMetadata(true)
                    .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, track.artist)
                    .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, track.title)
                    .putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, bitmap)
                    .apply();
        }
    }

}
