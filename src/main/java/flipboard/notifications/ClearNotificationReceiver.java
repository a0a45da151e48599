/*
 * Reads the group id of a cleared notification from the extra_clear_id intent extra and passes it
 * to NotificationHelper.dismissNotification.
 */
package flipboard.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The user cleared a push notification: the messages cached for its group are forgotten, so the
 * next push of that group starts a new notification.
 */
public class ClearNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // -1 is the default when the extra is missing; the check below skips dismissal for it and
        // for any other negative id.
        final int notificationId = intent.getIntExtra("extra_clear_id", -1);
        if (notificationId >= 0) {
            NotificationHelper.dismissNotification(context, notificationId);
        }
    }
}
