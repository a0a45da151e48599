/*
 * Drives a repeating first-launch reminder: scheduleReminder sets an alarm that broadcasts back to
 * this receiver, and onReceive shows the reminder notification and counts it in preferences. Once
 * the count reaches the configured maximum, or ActivityTracker.hasStartedActivity() or
 * hasNoFlipboardAccount() is true, onReceive cancels the alarm instead. All alarm work shares
 * request code 270101, so scheduling, the receiver's own cancel and cancelReminder refer to the
 * same pending broadcast. Work in onReceive and scheduleReminder runs on a background thread under
 * a partial wake lock that is released when it finishes.
 */
package flipboard.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;

import flipboard.model.ConfigSetting;
import flipboard.notifications.FirstLaunchReminderNotification;
import flipboard.notifications.BaseNotification;
import flipboard.service.ConfigSettingStore;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventAction;
import flipboard.toolbox.usage.UsageEvent.EventCategory;

public class FirstLaunchReminderReceiver extends BroadcastReceiver {
    /**
     * Shows the reminder notification until the configured limit is reached, then cancels the repeating alarm.
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {

        // onReceive returns as soon as the work is queued; the wake lock keeps the CPU awake until
        // the background run ends.
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                String action = intent.getStringExtra("extra_alarm_action");

                // Broadcasts without the action extra are ignored.
                if (action != null) {
                    ConfigSetting configSetting = ConfigSettingStore.INSTANCE.getConfig();
                    // The non-short-circuit | evaluates both checks every time, and either being
                    // true stops further reminders.
                    boolean hasReadAnyArticle = ActivityTracker.hasStartedActivity() | FlipboardManager.getInstance()
                            .getCurrentUser().hasNoFlipboardAccount();
                    if (action.equals("action_alarm_reminder")) {
                        int showCount = FlipboardManager.getInstance().getPreferences().getInt
                                ("pref_times_first_launch_reminder_shown", 0);

                        // With a maximum of 3, reminders show at counts 0, 1 and 2; the fourth
                        // alarm finds count 3 and takes the cancel branch.
                        if (showCount < configSetting.FirstRunNotificationMaxTimes && !hasReadAnyArticle) {
                            trackEvent(EventAction.trigger_notification);
                            FirstLaunchReminderNotification notif = new FirstLaunchReminderNotification();
                            notif.show(context);
                            // The stored count is incremented only after show returns, so a throw
                            // from show leaves it unchanged.
                            FlipboardManager.getInstance().getPreferences().edit().putInt
                                    ("pref_times_first_launch_reminder_shown", ++showCount).apply();
                        } else {
                            // disable the repeated alarms.
                            PendingIntent sender = PendingIntent.getBroadcast(FlipboardManager.getInstance()
                                    .appContext, 270101, intent, PendingIntent
                                    .FLAG_CANCEL_CURRENT);
                            AlarmManager am = (AlarmManager) FlipboardManager.getInstance().appContext
                                    .getSystemService(Context.ALARM_SERVICE);
                            // The received intent matches the scheduled one by component, so
                            // cancelling a PendingIntent rebuilt from it with code 270101 stops
                            // the repeating alarm.
                            am.cancel(sender);
                        }
                    }
                }
            }
        });
    }

    public static void scheduleReminder(final Context context) {
        runWithWakeLock(context, new Runnable() {
            @Override
            public void run() {
                FlipboardManager fm = FlipboardManager.getInstance();
                ConfigSetting configSetting = ConfigSettingStore.INSTANCE.getConfig();
                // Config values are in seconds; an initial delay of 3600 becomes 3,600,000 ms
                // after the current elapsed-realtime clock.
                long initialDelay = configSetting.FirstRunNotificationInitialDelay * 1000L;
                long repeatDelay = configSetting.FirstRunNotificationRepeatDelay * 1000L;

                Intent intent = new Intent(fm.appContext, FirstLaunchReminderReceiver.class);
                intent.putExtra("extra_alarm_action", "action_alarm_reminder");
                // FLAG_CANCEL_CURRENT replaces any earlier reminder PendingIntent, so calling this
                // again replaces the earlier schedule rather than adding a second alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(fm.appContext,
                        270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                AlarmManager am = (AlarmManager) fm.appContext.getSystemService(Context.ALARM_SERVICE);
                // A repeat delay of zero or less schedules a single alarm; ELAPSED_REALTIME does
                // not wake a sleeping device, so a due alarm waits until the device is next awake.
                if (repeatDelay > 0) {
                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, initialDelay + SystemClock
                            .elapsedRealtime(), repeatDelay, pendingIntent);
                } else {
                    am.set(AlarmManager.ELAPSED_REALTIME, initialDelay + SystemClock.elapsedRealtime(),
                            pendingIntent);
                }
                trackEvent(EventAction.schedule_notification);
            }
        });
    }

    public static void cancelReminder(final Context context) {
        // No extra is needed because PendingIntent matching ignores extras, so this still cancels
        // the alarm set by scheduleReminder.
        Intent intent = new Intent(FlipboardManager.getInstance().appContext, FirstLaunchReminderReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(FlipboardManager.getInstance().appContext,
                270101, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        BaseNotification.cancel(context, 4);
    }

    public static void onReminderClick() {
        // The navigation source is set synchronously, before the click event is tracked in the
        // background.
        FlipboardManager.getInstance().pendingNavFrom = "reminder_notification";

        FlipboardManager.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                trackEvent(EventAction.click_notification);
            }
        });
    }

    private static void runWithWakeLock(final Context context, final Runnable runnable) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is acquired on the caller's thread before the work is queued, so the device
        // cannot sleep in the gap.
        final PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "NEWSREADER");
        wakeLock.acquire();

        Runnable runnableWithLockRelease = new Runnable() {
            @Override
            public void run() {
                try {
                    // finally releases the lock even if the work throws, keeping acquire and
                    // release paired.
                    runnable.run();
                } finally {
                    wakeLock.release();
                }
            }
        };
        FlipboardManager.getInstance().runInBackground(runnableWithLockRelease);
    }

    /**
     * Every reminder event shares category firstlaunch and type "reminder"; only the action
     * differs.
     */
    static void trackEvent(EventAction action) {
        UsageEvent.create(action, EventCategory.firstlaunch)
                .set(CommonEventData.type, "reminder")
                .submit();
    }
}
