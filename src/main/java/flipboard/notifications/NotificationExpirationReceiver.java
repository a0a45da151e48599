/*
 * Cancels the notification whose id arrives in the broadcast's extra, such as an expiration alarm.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationExpirationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final int notificationId = intent.getIntExtra("extra_notification_id", -1);
        // A missing extra reads as -1, so nothing is cancelled.
        if (notificationId >= 0) {
            BaseNotification.cancel(context, notificationId);
        }
    }
}
