/*
 * Builds a fixed-id reminder notification that opens the first-launch screen and shows a bundled
 * picture with text from resources.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import rx.Observable;

import flipboard.app.R;
import flipboard.util.Navigator;

public final class FirstLaunchReminderNotification extends BaseNotification {

    public FirstLaunchReminderNotification() {
        // Fixed id, so showing the reminder again replaces the earlier one, and cancel with the
        // same id removes it.
        super(4);
    }

    @Override
    protected final Observable<Notification> buildNotification(Context context) {
        String notificationText = context.getResources().getString(R.string.first_launch_reminder_message);
        String title = context.getResources().getString(R.string.first_launch_reminder_title);

        Intent firstLaunchIntent = Navigator.getFirstLaunchIntent(context);
        // Extras give the first-launch screen its start page, a flag saying it came from this
        // reminder, and the id of the notification that opened it.
        firstLaunchIntent.putExtra("extra_first_launch_start_page", 1);
        firstLaunchIntent.putExtra("extra_from_reminder_notification", true);
        firstLaunchIntent.putExtra("extra_notification_id", notificationId);
        // The request code is the notification id, and FLAG_CANCEL_CURRENT replaces any earlier
        // matching PendingIntent so its extras are current.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                firstLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setContentIntent(pendingIntent);
        builder.setSmallIcon(R.drawable.flipboard_status_bar);
        builder.setColor(android.support.v4.content.ContextCompat.getColor(context, R.color.brand_red));
        builder.setContentTitle(title);
        builder.setContentText(notificationText);
        // Reposting under the same id does not sound or vibrate again.
        builder.setOnlyAlertOnce(true);
        // White blinking LED: 800ms on, 1200ms off
        builder.setLights(0xFFFFFFFF, 800, 1200);

        // The style constructor attaches the style to the builder, so build() below includes the
        // big picture.
        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
        bigPictureStyle.bigPicture(BitmapFactory.decodeResource(context.getResources(), R.drawable.first_launch_reminder));
        bigPictureStyle.setSummaryText(notificationText);

        builder.setTicker(notificationText);

        Notification notification = builder.build();
        // Auto-cancel removes the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // Built eagerly when buildNotification runs, then emitted as a single item.
        return Observable.just(notification);
    }
}
