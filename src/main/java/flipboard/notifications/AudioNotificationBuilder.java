/*
 * Builds a media-control notification for one audio track as an Observable that emits one
 * Notification once the album art is ready. buildNotification first loads the track image. It
 * falls back to bundled default artwork when there is no URL, when the load fails, or when it
 * takes over five seconds. It then maps that bitmap into a notification with a small and an
 * expanded custom layout. Every button in both layouts fires a PendingIntent at MediaPlayerService
 * carrying its own "audio_action" code, and the play/pause button is wired from the playing flag
 * given at construction. The scaled small artwork is also kept in the public albumArt field as a
 * side effect of the mapping.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.widget.RemoteViews;

import rx.Observable;

import rx.functions.Func1;

import flipboard.activities.AudioPlayerActivity;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.service.audio.AudioTrack;
import flipboard.service.audio.MediaPlayerService;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.ImageManager;

import java.util.concurrent.TimeUnit;

public final class AudioNotificationBuilder extends BaseNotification {

    /**
     * Track whose title, artist, description and imageUrl fill the notification text and artwork.
     */
    AudioTrack track;
    /**
     * Written inside the mapping step with the 70dp copy of the artwork, so it stays null until
     * the returned Observable has emitted.
     */
    public Bitmap albumArt;
    /**
     * When true the headline is also set as the ticker text; otherwise no ticker is set.
     */
    boolean showContentTitle;
    /**
     * Decides both the icon and the intent of the play/pause button: true shows the pause icon and
     * sends code 1001, false shows the play arrow and sends code 1004.
     */
    boolean playing;

    public AudioNotificationBuilder(boolean showContentTitle, AudioTrack track, boolean isPlaying) {
        // Passes 3 to BaseNotification; the other arguments are only stored, and nothing is built
        // until buildNotification runs.
        super(3);
        this.showContentTitle = showContentTitle;
        this.track = track;
        this.playing = isPlaying;
    }

    @Override
    protected final Observable<Notification> buildNotification(final Context context) {
        // Logs whether this runs on the UI thread, printing null when no FlipboardManager instance
        // exists yet.
        LOG.debug("buildAndStartNOtification running on UI Thread ? %s", (FlipboardManager.getInstance() != null
                ? FlipboardManager.getInstance().isOnUiThread() : null));
        Intent intent = new Intent(context, AudioPlayerActivity.class);
        intent.putExtra("extra_notification_id", notificationId);
        // FLAG_CANCEL_CURRENT drops any earlier pending intent for the player activity, so the new
        // one carries the current notificationId extra.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Created outside the mapping function and captured by it, so each emitted bitmap
        // configures and builds this same builder.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        // For example, artist "A" and title "B" give "A - B"; with no artist the headline is just
        // the title.
        final String headline = track.artist != null ? track.artist + " - " + track.title : track.title;
        final int largeIconSize = ScreenUtil.dpToPx(70.0f, context);
        final int topLargeIconSize = ScreenUtil.dpToPx(125.0f, context);
        // The image is requested at the 125dp expanded size; the small view later gets a
        // downscaled copy rather than a second load.
        Observable<Bitmap> imageLoadObservable = (track.imageUrl != null) ? ImageManager
                .createBuilder(context).load(track.imageUrl).loadBitmap(topLargeIconSize, topLargeIconSize).timeout
                (5L, TimeUnit.SECONDS).onErrorReturn(new Func1<Throwable, Bitmap>() {
                    @Override
                    public Bitmap call(Throwable error) {
                        return BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default);
                    }
                }) : Observable.just(BitmapFactory.decodeResource(context.getResources(), R.drawable.audio_album_artwork_default));

        return imageLoadObservable.map(new Func1<Bitmap, Notification>() {
            @Override
            public Notification call(Bitmap bitmap) {
                builder.setContentIntent(contentIntent);
                builder.setSmallIcon(R.drawable.flipboard_status_bar);
                builder.setColor(ContextCompat.getColor(context, R.color.brand_red));
                builder.setWhen(System.currentTimeMillis());
                if (showContentTitle) {
                    builder.setTicker(headline);
                }

                // Set the big text style
                CharSequence contentText = (track.description != null && track.description.length() > 0 ?
                        Formatter.format("%s\n\n%s", headline, track.description) : headline);
                // Passing the builder to the style constructor attaches the style to it, so the
                // big text appears without a separate setStyle call.
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                bigTextStyle.bigText(contentText);

                Intent backIntent = new Intent(context, MediaPlayerService.class);
                backIntent.putExtra("audio_action", 1001);

                // Every service intent below targets the same component and differs only in
                // extras, which PendingIntent matching ignores, so each needs its own request code
                // (62234 to 62239); a shared code would make FLAG_UPDATE_CURRENT overwrite one
                // button's action with another's.
                final PendingIntent pauseNotification = PendingIntent.getService(context, 62234, backIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);;

                Intent playIntent = new Intent(context, MediaPlayerService.class);
                playIntent.putExtra("audio_action", 1004);

                final PendingIntent playNotification = PendingIntent.getService(context, 62237, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final Intent nextIntent = new Intent(context, MediaPlayerService.class);
                nextIntent.putExtra("audio_action", 1002);
                final PendingIntent nextNotification = PendingIntent.getService(context, 62235, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);;

                final Intent prevIntent = new Intent(context, MediaPlayerService.class);
                prevIntent.putExtra("audio_action", 1003);
                final PendingIntent prevNotification = PendingIntent.getService(context, 62236, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final Intent closeIntent = new Intent(context, MediaPlayerService.class);
                closeIntent.putExtra("audio_action", 1005);
                final PendingIntent closeNotification = PendingIntent.getService(context, 62238, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final Intent specialIntent = new Intent(context, MediaPlayerService.class);
                specialIntent.putExtra("audio_action", 1006);
                final PendingIntent specialNotification = PendingIntent.getService(context, 62239, specialIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                final RemoteViews simpleView = new RemoteViews(context.getPackageName(), R.layout
                        .music_controls_notification_small);

                final RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout
                        .music_controls_notification);

                // Filtering is off, so both scaled copies use nearest-neighbour sampling.
                albumArt = Bitmap.createScaledBitmap(bitmap, largeIconSize, largeIconSize, false);
                simpleView.setImageViewBitmap(R.id.image, albumArt);

                expandedView.setImageViewBitmap(R.id.image, Bitmap.createScaledBitmap(bitmap, topLargeIconSize,
                        topLargeIconSize, false));

                // The special button gets a white colour filter, applied through setColorFilter,
                // only below API 21.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    expandedView.setInt(R.id.notification_button_special, "setColorFilter", Color.WHITE);
                }

                RemoteViews[] remoteViews = new RemoteViews[]{simpleView, expandedView};

                // Update every view we have with data (simple and expanded)
                for (RemoteViews views : remoteViews) {
                    // A null title or artist is shown as an empty string.
                    views.setTextViewText(R.id.title, (track.title != null ? track.title : ""));
                    views.setTextViewText(R.id.content, (track.artist != null ? track.artist : ""));
                    views.setOnClickPendingIntent(R.id.close, closeNotification);
                    views.setOnClickPendingIntent(R.id.notification_button_previous, prevNotification);
                    // Only one of the pause and play intents is attached, chosen by the playing
                    // flag, so a change of play state needs a newly built notification to swap it.
                    views.setOnClickPendingIntent(R.id.notification_button_play_pause, playing ?
                            pauseNotification : playNotification);
                    views.setImageViewResource(R.id.notification_button_play_pause, playing ? R
                            .drawable.audio_pause : R.drawable.audio_play_arrow);
                    views.setOnClickPendingIntent(R.id.notification_button_next, nextNotification);
                    views.setOnClickPendingIntent(R.id.notification_button_special, specialNotification);
                    // The accessibility label follows the same flag, so it names the action the
                    // button performs when tapped.
                    views.setContentDescription(R.id.notification_button_play_pause, context.getString(playing
                            ? R.string.pause_button : R.string.play_button));
                }

                builder.setContent(simpleView);
                Notification notif = builder.build();
                // The expanded layout is assigned directly on the built Notification, after
                // build(), instead of through the builder.
                notif.bigContentView = expandedView;
                return notif;
            }
        });
    }
}
