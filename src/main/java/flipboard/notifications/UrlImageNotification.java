/*
 * Builds a notification that opens a URL through FlipboardUrlHandler and shows the image at
 * imageUrl as an expanded big picture. The image is loaded first, and the builder is filled in
 * inside the map step. If the load fails or times out, the notification is still built as plain
 * title and text.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import rx.Observable;

import flipboard.app.R;
import flipboard.service.FlipboardUrlHandler;
import flipboard.util.ImageManager;

import java.util.concurrent.TimeUnit;

public final class UrlImageNotification extends BaseNotification {


    String title;
    final String text;
    private final String url;
    private final String imageUrl;
    final long timestamp;
    private final Bundle extras;

    public UrlImageNotification(int notificationId, String title, String text, String url, String imageUrl, long timestamp, Bundle extras) {
        super(notificationId);
        this.title = title;
        this.text = text;
        this.url = url;
        this.imageUrl = imageUrl;
        this.timestamp = timestamp;
        this.extras = extras;
    }

    @Override
    protected final Observable<Notification> buildNotification(final Context context) {
        Intent intent = new Intent(context, FlipboardUrlHandler.class);
        intent.putExtra("extra_notification_usage", extras);
        // The usage bundle and id travel with the tap so the handler receives them; without a url
        // the intent has no data URI.
        intent.putExtra("extra_notification_id", notificationId);
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // The request code is the notification id, so FLAG_CANCEL_CURRENT replaces only an earlier
        // PendingIntent for the same id.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        // Requests a 768x380 bitmap with a 30-second timeout; nullOnError turns any error into
        // null so the map still runs.
        return ImageManager.createBuilder(context)
                .load(imageUrl)
                .loadBitmap(768, 380)
                .timeout(30L, TimeUnit.SECONDS)
                .onErrorReturn(nullOnError)
                .map(new rx.functions.Func1<Bitmap, Notification>() {
                    @Override
                    public Notification call(Bitmap largeImage) {
                        builder.setContentIntent(pendingIntent);
                        builder.setSmallIcon(R.drawable.flipboard_status_bar);
                        builder.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.brand_red));
                        // timestamp is in seconds; example: 1500 becomes 1500000 ms, while 0 or a
                        // negative value uses the current time.
                        long timestamp = UrlImageNotification.this.timestamp > 0 ? UrlImageNotification.this.timestamp * 1000 : System.currentTimeMillis();
                        builder.setWhen(timestamp);
                        builder.setContentTitle(title);
                        builder.setContentText(text);

                        // Only a loaded bitmap gets BigPictureStyle; with null the notification
                        // keeps the plain collapsed title and text.
                        if (largeImage != null) {
                            // Set the large image using BigPictureStyle:
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
                            bigPictureStyle.bigPicture(largeImage);
                            bigPictureStyle.setSummaryText(text);
                        }

                        builder.setTicker(text);
                        Notification notification = builder.build();
                        // Auto-cancel dismisses the notification when it is tapped.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        return notification;
                    }
                });
    }
}
