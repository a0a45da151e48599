/*
 * Base for notifications that are built as an rx Observable and then posted by id through the
 * system NotificationManager. Subclasses supply buildNotification. prepare wraps that Observable
 * to attach deleteIntent and switch threads, and show subscribes to it and posts the result.
 * Notifications are posted and cancelled under notificationId, so a later show with the same id
 * replaces the earlier notification.
 */
package flipboard.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import rx.Observable;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLog;

abstract public class BaseNotification {
    public static final FlipLog LOG = FlipLog.getLogger("notification");

    public int notificationId;

    /**
     * Used with onErrorReturn, so a failed or timed-out image load yields a null bitmap and the
     * notification is still built without it.
     */
    protected static final rx.functions.Func1<Throwable, ? extends Bitmap> nullOnError = new rx.functions.Func1<Throwable, Bitmap>() {
        @Override
        public Bitmap call(Throwable throwable) {
            return null;
        }
    };

    public static int defaultPriority = 7;


    public BaseNotification(int notificationId) {
        this.notificationId = notificationId;
    }

    /**
     * return a lazy rx Observable that will create the notification when subscribed.
     */
    public final Observable<Notification> prepare(final android.content.Context context) {
        // observeOn moves delivery to the "Notification images" scheduler, so subscribers such as
        // show post from that thread.
        return buildNotification(context)
                .map(new rx.functions.Func1<Notification, Notification>() {
                    @Override
                    public Notification call(Notification notification) {
                        // deleteIntent is read when this map runs, so it must be set before the
                        // Observable emits.
                        if (notification != null) {
                            notification.deleteIntent = deleteIntent;
                        }
                        return notification;
                    }
                }).observeOn(FlipboardManager.getInstance().getNetworkManager().getScheduler("Notification images"));
    }

    public void show(final android.content.Context context) {
        prepare(context).subscribe(new EmptyObserver<Notification>() {
            @Override
            public void onNext(Notification notification) {
                if (notification != null) {
                    NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        // A SecurityException from notify is reported as non-fatal, so a failed
                        // post does not crash the app.
                        mgr.notify(notificationId, notification);
                    } catch (SecurityException e) {
                        CrashReporter.reportNonFatal(new RuntimeException(e), notification.toString());
                    }
                }
            }
        });
    }

    public static void cancel(Context context, int id) {
        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mgr.cancel(id);
    }

    abstract protected Observable<Notification> buildNotification(Context context);

    public PendingIntent deleteIntent;
}
