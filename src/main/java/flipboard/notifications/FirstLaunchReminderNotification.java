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
        // Uses the fixed id 4, so a new reminder replaces any reminder still shown.
        super(4);
    }

    @Override
    protected final Observable<Notification> buildNotification(Context context) {
        String notificationText = context.getResources().getString(R.string.first_launch_reminder_message);
        String title = context.getResources().getString(R.string.first_launch_reminder_title);

        Intent firstLaunchIntent = Navigator.getFirstLaunchIntent(context);
        // These extras tell the first-launch screen which page to open and that it was opened from
        // this reminder.
        firstLaunchIntent.putExtra("extra_first_launch_start_page", 1);
        firstLaunchIntent.putExtra("extra_from_reminder_notification", true);
        firstLaunchIntent.putExtra("extra_notification_id", notificationId);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId,
                firstLaunchIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.d = pendingIntent;
        builder.a(R.drawable.flipboard_status_bar);
        builder.z = android.support.v4.content.ContextCompat.getColor(context, R.color.brand_red);
        builder.a(title);
        builder.b(notificationText);
        builder.c(8);
        // White blinking LED: 800ms on, 1200ms off
        builder.F.ledARGB = 0xFFFFFFFF;
        builder.F.ledOnMS = 800;
        builder.F.ledOffMS = 1200;
        // The light flag is set only when both durations are non-zero, and any earlier value of
        // that flag is cleared first.
        boolean showLights = builder.F.ledOnMS != 0 && builder.F.ledOffMS != 0;
        builder.F.flags = builder.F.flags & ~Notification.FLAG_SHOW_LIGHTS | (showLights ? Notification.FLAG_SHOW_LIGHTS : 0);

        NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle(builder);
        bigPictureStyle.a = BitmapFactory.decodeResource(context.getResources(), R.drawable.first_launch_reminder);
        bigPictureStyle.a(notificationText);

        builder.c(notificationText);

        Notification notification = builder.b();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        return Observable.just(notification);
    }
}
