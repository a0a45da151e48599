/*
 * Checks that DelayedNotification, given a BaseNotification and an expiry time, shows the
 * notification and schedules an alarm for that time. Message supplies a single-line notification
 * through Observable.just. The test polls the shadow NotificationManager with real sleeps and
 * main-looper idles, because the notification is not posted by the time show() returns. It then
 * fires the scheduled alarm's PendingIntent by hand and expects it to remove the notification.
 */
package flipboard.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.v4.app.NotificationCompat;
import flipboard.app.R;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import rx.Observable;

/** J14: a notification that expires is shown at once and taken away when its time is up. */
@RunWith(RobolectricTestRunner.class)
public class DelayedNotificationTest {

    static class Message extends BaseNotification {
        Message(int id) {
            // The id passed to BaseNotification is the notification id that the test looks up
            // afterwards.
            super(id);
        }

        @Override
        protected Observable<Notification> buildNotification(Context context) {
            // Builds on the "news" channel with a small icon set, and wraps the notification in an
            // Observable.
            return Observable.just(new NotificationCompat.Builder(context, "news")
                    .setSmallIcon(R.drawable.flipboard_status_bar).setContentTitle("Top stories").build());
        }
    }

    @Test
    public void theNotificationShowsAndTheExpirationAlarmRemovesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Expiry is one minute ahead, and the alarm must be scheduled for exactly this instant.
        long expiry = System.currentTimeMillis() + 60000;

        new DelayedNotification(new Message(42), expiry).show(app);
        // At most 50 rounds of 100 ms, giving about 5 seconds for notification 42 to be posted.
        for (int i = 0; i < 50 && shadowOf(notifications).getNotification(42) == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(shadowOf(notifications).getNotification(42));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(expiry, alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent stands for the alarm going off; the one-second idle
        // delivers what it triggers.
        alarm.operation.send();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0, shadowOf(notifications).size());
    }
}
