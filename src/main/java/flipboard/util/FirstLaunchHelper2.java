/*
 * Shows onboarding dialogs at startup and records first-launch usage events. showStartupDialogs
 * shows at most one intro dialog: an invite dialog driven by an intent extra, or a smartlink
 * message driven by a preference flag. Each one clears its own flag so it appears once, and
 * tapping OK schedules the delayed startup checks. When neither flag is set, the checks are
 * scheduled directly with a longer delay. scheduleStartupChecks is guarded by the shared static
 * scheduled flag and shows at most one warning, date or incompatible device, rate-limited by
 * shouldWarn through preference timestamps, while the log methods build UsageEvent records whose
 * method field usually comes from getUserMethod.
 */
package flipboard.util;

import android.content.Intent;
import android.os.Bundle;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.toolbox.usage.UsageEvent.CommonEventData;
import flipboard.toolbox.usage.UsageEvent.EventDataType;
import flipboard.toolbox.usage.UsageEvent.MethodEventData;

/**
 * Helper class for onboarding.
 */
public final class FirstLaunchHelper2 {
    /**
     * Set to true when checks are posted, and cleared in this class only when the delayed run
     * finds the activity not resumed; after a run on a resumed activity it stays true, so later
     * calls post nothing.
     */
    static boolean scheduled;

    public static void showStartupDialogs(final FlipboardActivity activity) {
        final Intent intent = activity.getIntent();
        if (intent.getBooleanExtra("extra_show_invite_dialog", false)) {
            // Removing the extra keeps the dialog from appearing again if this method runs again
            // on the same intent.
            intent.removeExtra("extra_show_invite_dialog");
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.first_launch_required_title);
            dialog.setMessage(R.string.first_launch_required_message);
            dialog.setPositiveText(R.string.ok_button);
            // An outside tap can't dismiss the dialog without reaching onPositive, which is the
            // only place this branch schedules the checks.
            dialog.canceledOnTouchOutside = false;
            dialog.listener = new DialogListenerAdapter() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    // After the user taps OK the checks run 300 ms later, compared with 1500 ms
                    // when no dialog was shown.
                    scheduleStartupChecks(activity, 300L);
                }
            };
            dialog.showIfAttached(activity.getSupportFragmentManager(), "account_required");
        } else if (FlipboardManager.getInstance().getPreferences().getBoolean("show_firstlaunch_smartlink_message", false)) {
            // The flag is cleared before the dialog is shown, so the smartlink message appears
            // only once even if the dialog never gets a tap.
            FlipboardManager.getInstance().getPreferences().edit().remove("show_firstlaunch_smartlink_message").apply();
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.first_launch_get_started_button);
            dialog.setMessage(R.string.first_launch_after_smartlink_message);
            dialog.setPositiveText(R.string.ok_button);
            dialog.canceledOnTouchOutside = false;
            dialog.listener = new DialogListenerAdapter() {
                @Override
                public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                    super.onPositive(fragment);
                    scheduleStartupChecks(activity, 300L);
                }
            };
            dialog.showIfAttached(activity.getSupportFragmentManager(), "smartlink_message");
        } else {
            // With no intro dialog, the checks wait 1500 ms.
            scheduleStartupChecks(activity, 1500L);
        }
    }

    /**
     * Does nothing while a check is pending or once one has run on a resumed activity; otherwise
     * it posts a single runnable through FlipboardManager after delay milliseconds.
     */
    public static void scheduleStartupChecks(final FlipboardActivity activity, long delay) {
        if (!scheduled) {
            scheduled = true;
            FlipboardManager.getInstance().postDelayed(delay, new Runnable() {
                @Override
                public final void run() {
                    // Clearing the flag lets a later call reschedule, because an activity that is
                    // not resumed gets no dialog.
                    if (!activity.resumed) {
                        scheduled = false;
                    } else if (!FlipboardManager.getInstance().isAfterInstallCutoff() && shouldWarn("date")) {
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setPositiveText(R.string.ok_button);
                        dialog.setMessage(R.string.date_not_set);
                        dialog.showIfAttached(activity.getSupportFragmentManager(), "date");
                    } else if (!FlipboardManager.getInstance().isStarted && shouldWarn("compat")) {
                        // Show not compatible warning.
                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setPositiveText(R.string.ok_button);
                        dialog.setMessage(R.string.incompatible_device);
                        dialog.showIfAttached(activity.getSupportFragmentManager(), "incompatible");
                    }
                }
            });
        }
    }

    /**
     * Rate-limits warnings with two timestamps: it returns false if this key warned within 7 days
     * (604,800,000 ms) or any key warned within 24 hours (86,400,000 ms), and otherwise records
     * both and returns true. A stored 0 means never warned. Example: "date" warned at T, now T+3
     * days, returns false; at T+8 days with warned_last older than a day, returns true.
     */
    static boolean shouldWarn(String key) {
        long current = System.currentTimeMillis();
        long then = FlipboardManager.getInstance().getPreferences().getLong("warned_" + key, 0);
        if (then > 0 && current < then + 7 * 86400 * 1000) {
            return false;
        }
        long lastWarned = FlipboardManager.getInstance().getPreferences().getLong("warned_last", 0);
        if (lastWarned > 0 && current < lastWarned + 86400 * 1000) {
            return false;
        }
        // Calling shouldWarn is what commits the warning: both keys get the same timestamp,
        // written asynchronously by apply.
        FlipboardManager.getInstance().getPreferences().edit()
                .putLong("warned_last", current)
                .putLong("warned_" + key, current)
                .apply();
        return true;
    }

    /** @return true if there was an connection error shown. */
    public static boolean checkNetworkAndWarn(FlipboardActivity activity) {
        // With a connection, no dialog is shown and the caller gets false.
        if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            return false;
        } else {
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.network_not_available);
            dialog.setMessage(R.string.audio_error_message_check_internet_connection);
            dialog.setPositiveText(R.string.ok_button);
            dialog.showIfAttached(activity.getSupportFragmentManager(), "no_network");
            return true;
        }
    }

    /**
     * Logs a tap on a connect target; when fromContinue is true, navFrom is ignored and method is
     * fixed to unknown, otherwise the current user's method is used.
     */
    public static void logConnectTap(boolean fromContinue,
                                     String navFrom, SignInHelper.SignInMethod target) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.tap_action,
                UsageEvent.EventCategory.firstlaunch);
        if (fromContinue) {
            event.set(CommonEventData.nav_from, "continue");
            event.set(CommonEventData.method, MethodEventData.unknown);
        } else {
            event.set(CommonEventData.nav_from, navFrom);
            event.set(CommonEventData.method, getUserMethod());
        }
        event.set(CommonEventData.target_id, target);
        event.set(CommonEventData.type, EventDataType.connect);
        event.submit();
    }

    /**
     * Submits a first-launch enter event and then a separate analytics event named signin or
     * signup.
     */
    public static void logEnterEvent(boolean fromContinue,
                                     boolean isSignIn,
                                     String url,
                                     String navFrom) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter,
                UsageEvent.EventCategory.firstlaunch);
        if (fromContinue) {
            event.set(CommonEventData.nav_from, "continue");
            event.set(CommonEventData.method, MethodEventData.unknown);
        } else {
            event.set(CommonEventData.nav_from, navFrom);
            event.set(CommonEventData.method, getUserMethod());
        }
        event.set(CommonEventData.type, EventDataType.connect);
        event.set(CommonEventData.url, url);
        event.submit();
        // The analytics bundle uses navFrom even when fromContinue replaced it with "continue" in
        // the usage event.
        Bundle extraBundle = new Bundle();
        extraBundle.putString("source", navFrom);
        extraBundle.putString("medium", url);
        FlipboardManager.getInstance().getAnalytics().logEvent(isSignIn ? "signin" : "signup", extraBundle);
    }

    /**
     * success 0 reports the current user's method, or unknown when fromContinue is true; any
     * nonzero success reports existing_user or new_user from isExistingUser.
     */
    public static void logExitEvent(boolean fromContinue,
                                    String url,
                                    String navFrom,
                                    SignInHelper.SignInMethod target, boolean isExistingUser,
                                    SignInHelper.SignInCredentials smartLockResult,
                                    int success) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit,
                UsageEvent.EventCategory.firstlaunch);
        if (fromContinue) {
            event.set(CommonEventData.nav_from, "continue");
        } else {
            event.set(CommonEventData.nav_from, navFrom);
        }
        MethodEventData method = MethodEventData.unknown;
        if (success == 0) {
            if (!fromContinue) {
                method = getUserMethod();
            }
        } else {
            method = isExistingUser ? MethodEventData.existing_user : MethodEventData.new_user;
        }
        event.set(CommonEventData.method, method);
        event.set(CommonEventData.target_id, target);
        event.set(CommonEventData.type, EventDataType.connect);
        event.set(CommonEventData.success, success);
        // SmartLock fields are added only when success is exactly 1; for example, usedSmartLock
        // true with savedCredential false gives partner_id smartlock and item_type sign_in_hint.
        if (success == 1 && smartLockResult != null && smartLockResult.usedSmartLock) {
            event.set(CommonEventData.partner_id, "smartlock");
            event.set(CommonEventData.item_type, smartLockResult.savedCredential ? "saved_credential" : "sign_in_hint");
        }
        event.set(CommonEventData.url, url);
        event.submit();
    }

    /**
     * Returns an unsubmitted event, so the caller must call submit. Onboarding state 2 forces
     * method new_user, and only state 3 sets nav_from to home_carousel.
     */
    public static UsageEvent createFirstLaunchEvent(
            UsageEvent.EventAction eventAction) {
        int launches = OnboardingPrefs.getOnboardingState();
        UsageEvent event = UsageEvent.create(eventAction,
                UsageEvent.EventCategory.firstlaunch);
        event.set(CommonEventData.type, EventDataType.category_selector);
        MethodEventData method = launches == 2 ? MethodEventData.new_user : getUserMethod();
        event.set(CommonEventData.method, method);
        event.set(CommonEventData.nav_from, launches != 3 ? "firstlaunch" : "home_carousel");
        return event;
    }

    /**
     * A user without a valid uid gives unknown; a valid uid gives anonymous_user when the user has
     * no Flipboard account, and existing_user otherwise.
     */
    public static MethodEventData getUserMethod() {
        User user = FlipboardManager.getInstance().getCurrentUser();
        if (user.hasValidUid()) {
            return user.hasNoFlipboardAccount() ? MethodEventData.anonymous_user : MethodEventData.existing_user;
        } else {
            return MethodEventData.unknown;
        }
    }
}
