/*
 * Builds a new user's initial feed. startFirstLaunch checks the network and shows progress, then
 * works in the background: it merges the chosen first-run sections with the configured default
 * sections, adds the ones not already known as sections of the current user, and passes all the
 * user's sections to subscribeToSections. That method refreshes the cover stories plus up to three
 * of those sections, with one FirstLaunchListener attached. When a refresh finishes with items,
 * the listener restarts the app at the launch screen in a fresh task; when one finishes empty, it
 * shows a failure dialog. The static fields carry state between these steps and the sign-in
 * screen.
 */
package flipboard.util;

import android.content.DialogInterface;
import android.content.Intent;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.FLAlertDialog;
import flipboard.launch.FirstLaunchHolder;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceDownException;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Helps orchestrate and launch users to Flipboard.
 */
public final class FirstLaunchHelper {
    /**
     * When true, the listener still opens the launch screen but skips the one-time first-launch
     * event and its cleanup; the listener resets it to false after every launch.
     */
    public static boolean isLaunching;

    /**
     * Target id reported with the first-launch usage event; cleared after that event, whenever a
     * refresh error has been recorded, and when the failure dialog is shown.
     */
    public static String pendingTargetId;

    /**
     * Keeps the first-launch event to at most one submission per build; the background run of
     * startFirstLaunch resets it to false.
     */
    static boolean hasLaunched;

    /**
     * Observes the section refreshes started by subscribeToSections; one instance is shared by
     * every refreshed section, so its fields combine what all of them report.
     */
    static final class FirstLaunchListener implements Observer {
        /**
         * First exception reported by any section; later ones are ignored.
         */
        Exception error;
        /**
         * When set, finished refreshes neither launch nor show the failure dialog, though the
         * listener still unregisters itself.
         */
        public boolean cancelled;
        /**
         * True once a finished section had items; later completions then stop early, so one
         * listener launches at most once.
         */
        boolean loaded;
        FlipboardActivity activity;

        FirstLaunchListener(FlipboardActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onEvent(Object sectionObj, Object messageObj, Object value) {
            // Events arrive as untyped objects: the sender must be a Section and the message a
            // Section.UpdateMessage, or these casts throw ClassCastException.
            Section section = (Section) sectionObj;
            Section.UpdateMessage message = (Section.UpdateMessage) messageObj;
            switch (message) {
                default: break;
                case EXCEPTION:
                    // Keeps the first error so a later one doesn't overwrite it.
                    if (error == null) {
                        error = (Exception) value;
                    }
                    break;
                case IN_PROGRESS: {
                    // A true value means the refresh is still running and is ignored; false means
                    // this section finished, so the listener stops observing it and checks the
                    // result.
                    if (!(Boolean) value) {
                        section.removeObserver(this);
                    } else {
                        break;
                    }
                    if (loaded) {
                        break;
                    }
                    // Success is judged on each finished section alone: one section with items is
                    // enough to launch, even if others failed.
                    loaded = section.hasItems();
                    if (!cancelled) {
                        // An error from any section drops the pending target id, even when this
                        // section loaded and the launch goes ahead.
                        if (error != null) {
                            pendingTargetId = null;
                        }
                        if (loaded) {
                            // The launch is posted to the UI thread because it finishes and starts
                            // activities.
                            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FlipboardManager.getInstance().onFirstLaunchFinished();
                                    Intent actOnIntent = LaunchActivity.createIntent(activity);
                                    if (FlipboardManager.getInstance().isTablet()) {
                                        actOnIntent.putExtra("extra_start_page_index", 1);
                                    }
                                    // NEW_TASK with CLEAR_TASK drops the current back stack, so
                                    // pressing back on the launch screen doesn't return to the
                                    // first-launch screens.
                                    actOnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    activity.finish();
                                    activity.startActivity(actOnIntent);
                                    // hasLaunched was reset by startFirstLaunch and is set here,
                                    // so a second launch from the same build skips the event and
                                    // the resets of the manager's ready flag, the first-run
                                    // sections and the redirect preference.
                                    if (!isLaunching && !hasLaunched) {
                                        hasLaunched = true;
                                        UsageEvent usageEvent = UsageEvent.create(UsageEvent.EventAction.activated, UsageEvent.EventCategory.firstlaunch);
                                        usageEvent.set(UsageEvent.CommonEventData.target_id, pendingTargetId);
                                        usageEvent.submit();
                                        pendingTargetId = null;
                                        FlipboardManager.getInstance().isReady = false;
                                        FlipboardManager.getInstance().firstRunSections.clear();
                                        FlipboardManager.getInstance().getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                                    }
                                    isLaunching = false;
                                }
                            });
                            break;
                        } else if (!(error instanceof ServiceDownException)) {
                            FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    FLAlertDialog.AlertBuilder builder = new FLAlertDialog.AlertBuilder(activity)
                                            .setTitle(R.string.first_launch_failed_title)
                                            .setMessage(R.string.please_try_again_later)
                                            .setPositiveButton(R.string.ok_button, null);
                                    // The help button opens the help center from the same
                                    // activity.
                                    builder.setNegativeButton(R.string.help_button,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    HelpshiftHelper.showHelpCenter(activity);
                                                }
                                            });
                                    activity.showAlert(builder);
                                }
                            });
                            pendingTargetId = null;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Launch a user into Flipboard by subscribing to the first-run sections and loading them.
     *
     * @param context Used for resources and for showing progress and errors.
     */
    public static void startFirstLaunch(FlipboardActivity context) {
        // Checked on the caller's thread before any progress is shown; when offline, a dialog
        // explains the failure and nothing else happens.
        if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
            // Without a connection the feed can't be built
            AlertDialogFragment dialog = new AlertDialogFragment();
            dialog.setTitle(R.string.first_launch_failed_title);
            dialog.message = context.getString(R.string.fl_account_login_failed_offline_message);
            dialog.setNegativeText(R.string.ok_button);
            dialog.showIfAttached(context.getSupportFragmentManager(), "error");
            return;
        }

        final FlipboardActivity finalContext;
        finalContext = context;
        // Progress is shown before the background work is scheduled and is not dismissed in this
        // method.
        context.progressBuilder().withMessage(R.string.building_your_flipboard).show();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ConfigFirstLaunch configFirstLaunch = FirstLaunchHolder.INSTANCE.loadFirstLaunch();
                Set<FirstRunSection> firstRunSectionList =
                    FlipboardManager.getInstance().firstRunSections;
                User user = FlipboardManager.getInstance().getCurrentUser();

                // Reset before any section is subscribed, so the listener can submit the
                // first-launch event for this build.
                hasLaunched = false;

                // Copy of the chosen first-run sections; the defaults are merged into the copy so
                // the shared set stays unchanged.
                List<FirstRunSection> coverStorySections = new ArrayList<>(firstRunSectionList);

                // Known defaults go in one after another from position 2, clamped to the list's
                // end; unknown ones are appended. Example: chosen [C] with defaults A known, B
                // unknown, D known: A goes to min(2,1)=1 giving [C, A], B is appended giving [C,
                // A, B], D goes to 3 giving [C, A, B, D].
                int index = 2; // known default sections are inserted from this position on
                List<FirstRunSection> defaultSections = configFirstLaunch.DefaultSections;
                // Phones use the topic-picker defaults when the config has them; tablets always
                // use DefaultSections.
                if (!FlipboardManager.getInstance().isTablet()
                        && configFirstLaunch.TopicPickerDefaultSections != null) {
                    defaultSections = configFirstLaunch.TopicPickerDefaultSections;
                }
                for (FirstRunSection aDefaultSection : defaultSections) {
                    if (FlipboardManager.getInstance().isConfigServiceKnown(aDefaultSection.remoteid)) {
                        coverStorySections.add(index <= coverStorySections.size() ? index : coverStorySections.size(), aDefaultSection);
                        index ++;
                    } else {
                        coverStorySections.add(aDefaultSection);
                    }
                }

                List<Section> newSections = new ArrayList<>();

                for (FirstRunSection firstRunSection : coverStorySections) {
                    // only sections that aren't known locally are created here
                    if (!FlipboardManager.getInstance().isConfigServiceKnown(firstRunSection.remoteid)) {
                        newSections.add(new Section(firstRunSection, firstRunSection.title));
                    }
                }

                int newSectionIndex = 0;
                for (Section section : newSections) {
                    // The third argument is true only for the last new section: with three new
                    // sections it is false, false, true.
                    user.addSection(section, true, newSectionIndex == newSections.size() - 1, "firstlaunch", null);
                    newSectionIndex ++;
                }

                // All of the user's sections are passed on, not just the ones added here, so
                // earlier subscriptions count toward the first three refreshed.
                List<Section> subscribedSections = user.sections;
                subscribeToSections(finalContext, subscribedSections);
            }
        };

        // The fresh-user flag is written before the background work is scheduled, so it is set
        // even if the build later fails.
        FlipboardManager.getInstance().getPreferences().edit().putBoolean("fresh_user", true).apply();
        FlipboardManager.getInstance().runInBackground(runnable);
    }

    /**
     * Marks every given section as ended, then refreshes the cover stories section followed by at
     * most the first three given sections, all with one listener.
     */
    static void subscribeToSections(final FlipboardActivity activity, List<Section> sections) {
        User user = FlipboardManager.getInstance().getCurrentUser();

        for (Section section : sections) {
            section.ended = true;
        }

        final FirstLaunchListener firstLaunchListener = new FirstLaunchListener(activity);
        final List<Section> sectionsToRefresh = new ArrayList<>(3);
        sectionsToRefresh.add(user.coverStoriesSection);

        // Example: with five sections maxIndex is 2, so indices 0 to 2 are added, four sections
        // counting the cover stories; with an empty list it is -1 and only the cover stories are
        // refreshed.
        int maxIndex = Math.min(2, sections.size() - 1);
        for (int index = 0; index <= maxIndex; index++) {
            sectionsToRefresh.add(sections.get(index));
        }

        // The refresh time is recorded before the refresh starts.
        user.updateLastRefreshTime();
        FeedUpdater.refreshSections(sectionsToRefresh, true, -1, sections, null, firstLaunchListener);
    }

    /** How the user signed in during the first launch (set by the sign-in screen): an existing account or a new one, and the method's name. */
    public static boolean existingUser;
    public static String signInMethodName;
}
