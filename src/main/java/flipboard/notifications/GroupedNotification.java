/*
 * Builds an inbox-style notification for a group of pushes without blocking. buildNotification
 * returns an Observable that loads the optional large icon, then maps it (or null) to the finished
 * Notification. A tap opens FlipboardUrlHandler with the usage extras, the notification id, and
 * the url as data. The last element of lines is taken as the newest: it becomes the collapsed text
 * and the ticker. Every line goes into the expanded view, and the line count goes to setNumber.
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

/**
 * One notification for the pushes of a group (follows, shares ...): the group's title and a line
 * per message, the newest last. Shown under the group's id, so each push replaces the previous
 * notification of its group.
 */
public final class GroupedNotification extends BaseNotification {
    private final String url;
    private final String largeIconUrl;
    private final String title;
    private final String[] lines;
    private final Bundle extras;

    /**
     * lines is stored as passed, not copied, and must not be null, because buildNotification reads
     * its length and elements; url, largeIconUrl and extras may be null.
     */
    public GroupedNotification(int notificationId, String url, String largeIconUrl, String title, String[] lines, Bundle extras) {
        super(notificationId);
        this.url = url;
        this.largeIconUrl = largeIconUrl;
        this.title = title;
        this.lines = lines;
        this.extras = extras;
    }

    /** Without a large icon (a group of several messages). */
    public GroupedNotification(int notificationId, String url, String title, String[] lines, Bundle extras) {
        this(notificationId, url, null, title, lines, extras);
    }

    @Override
    protected final Observable<Notification> buildNotification(final Context context) {
        // The usage extras and the notification id travel in this intent to FlipboardUrlHandler.
        Intent intent = new Intent(context, FlipboardUrlHandler.class);
        intent.putExtra("extra_notification_usage", extras);
        intent.putExtra("extra_notification_id", notificationId);
        // Without a url the intent carries no data, only the two extras.
        if (url != null) {
            intent.setData(Uri.parse(url));
        }
        // The notification id is the request code, so each group gets its own PendingIntent;
        // extras do not count when pending intents are matched. FLAG_CANCEL_CURRENT drops an older
        // intent of the same group, so the newest url and extras are used.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Created here and filled inside map once the icon is known; the map function builds and
        // returns the notification.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Observable<Bitmap> obsBmp;
        // The icon is requested as a 300 by 300 pixel center crop. A load slower than 30 seconds
        // fails with a timeout error, which onErrorReturn handles like any other failure.
        if (largeIconUrl != null) {
            // Same icon load as OptionalImageNotification; a failure shows the text without it.
            obsBmp = ImageManager.createBuilder(context)
                    .load(largeIconUrl).centerCrop().loadBitmap(300, 300).timeout(30L, TimeUnit.SECONDS).onErrorReturn(nullOnError);
        } else {
            // Emitting null keeps a single path through map; setLargeIcon then gets null and no
            // large icon is shown.
            obsBmp = Observable.just((Bitmap) null);
        }
        return obsBmp
                .map(new rx.functions.Func1<Bitmap, Notification>() {
                    @Override
                    public Notification call(Bitmap largeIcon) {
                        // Example: lines ["A followed you", "B followed you"] give "B followed
                        // you" as content text and ticker, and number 2. An empty array gives null
                        // text, a null ticker and number 0.
                        String newest = lines.length > 0 ? lines[lines.length - 1] : null;
                        builder.setContentIntent(pendingIntent);
                        builder.setSmallIcon(R.drawable.flipboard_status_bar);
                        builder.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.brand_red));
                        builder.setLargeIcon(largeIcon);
                        builder.setWhen(System.currentTimeMillis());
                        builder.setContentTitle(title);
                        builder.setContentText(newest);
                        builder.setNumber(lines.length);

                        // Passing the builder attaches the style to it, so the lines added next
                        // appear when builder.build() runs below.
                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);
                        inboxStyle.setBigContentTitle(title);
                        for (String line : lines) {
                            inboxStyle.addLine(line);
                        }

                        builder.setTicker(newest);
                        Notification notification = builder.build();
                        // Set on the built object, so tapping the notification also removes it.
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        return notification;
                    }
                });
    }
}
