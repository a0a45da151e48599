/*
 * Builds a tappable text notification that opens a URL through FlipboardUrlHandler and, when an
 * image URL is given, shows that image as the large icon. The image loads asynchronously. The
 * shared builder is filled in only once the bitmap, or null, arrives, so the notification is built
 * inside the map step.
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

public final class OptionalImageNotification extends BaseNotification {


    String title;
    final String text;
    private final String url;
    private final String imageUrl;
    final long timestamp;
    private final Bundle extras;

    public OptionalImageNotification(int notificationId, String title, String text, String url, String imageUrl, long timestamp, Bundle extras) {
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
        // The request code is the notification id, so each id has its own PendingIntent, and
        // FLAG_CANCEL_CURRENT replaces an earlier one with the same id.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Observable<Bitmap> obsBmp;
        if (imageUrl != null) {
            // Loads a 300x300 center-cropped bitmap with a 30-second timeout; any error becomes
            // null through nullOnError.
            obsBmp = ImageManager.createBuilder(context)
                    .load(imageUrl).centerCrop().loadBitmap(300, 300).timeout(30L, TimeUnit.SECONDS).onErrorReturn(nullOnError);
        } else {
            // With no image URL, a single null bitmap is still emitted so the map below runs and
            // the notification gets built.
            obsBmp = Observable.just((Bitmap) null);
        }
        return obsBmp
                .map(new rx.functions.Func1<Bitmap, Notification>() {
                    @Override
                    public Notification call(Bitmap smallImage) {
                        builder.setContentIntent(pendingIntent);
                        builder.setSmallIcon(R.drawable.flipboard_status_bar);
                        builder.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.brand_red));
                        // A null bitmap leaves the notification without a large icon.
                        builder.setLargeIcon(smallImage);
                        // timestamp is in seconds and is converted to milliseconds; example: 1500
                        // becomes 1500000, while 0 or a negative value falls back to the current
                        // time.
                        long timestamp = OptionalImageNotification.this.timestamp > 0 ? OptionalImageNotification.this.timestamp * 1000 : System.currentTimeMillis();
                        builder.setWhen(timestamp);
                        builder.setContentTitle(title);
                        builder.setContentText(text);

                        // BigTextStyle shows the full text when the notification is expanded,
                        // where the collapsed content text may be truncated.
                        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle(builder);
                        bigTextStyle.bigText(text);

                        builder.setTicker(text);
                        Notification notification = builder.build();
                        // Auto-cancel dismisses the notification when it is tapped.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        return notification;
                    }
                });
    }
}
