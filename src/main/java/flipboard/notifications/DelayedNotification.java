package flipboard.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import rx.Observable;

import flipboard.service.FlipboardManager;

/**
 * A wrapper for a notification that is set to expire at some time.
 */
public final class DelayedNotification extends BaseNotification {
    /**
     * Shows under the wrapped notification's id so the scheduled expiration cancels that same
     * entry.
     */
    private final BaseNotification wrapped;
    private final long triggerAtMillis;

    public DelayedNotification(BaseNotification wrapped, long triggerAtMillis) {
        super(wrapped.notificationId);
        this.wrapped = wrapped;
        this.triggerAtMillis = triggerAtMillis;
    }

    @Override
    protected final Observable<Notification> buildNotification(Context context) {
        return wrapped.buildNotification(context);
    }

    @Override
    public final void show(Context context) {
        // The alarm is set right after the show request, which runs on its own scheduler, so the
        // alarm does not wait for the notification to appear.
        super.show(context);
        Intent intent = new Intent(FlipboardManager.getInstance().appContext, NotificationExpirationReceiver.class);
        intent.putExtra("extra_notification_id", notificationId);
        // The request code is the notification id, so FLAG_CANCEL_CURRENT replaces only an earlier
        // expiration alarm for the same notification id.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        ((AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE))
                .set(AlarmManager.RTC, triggerAtMillis, pendingIntent);
    }
}
