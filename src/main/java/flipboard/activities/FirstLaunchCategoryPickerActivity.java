/*
 * Runs the first-launch category picker. onCreate leaves unless this is the first launch and the
 * config loads. It then seeds the shared FlipboardManager.firstRunSections set with preselected
 * sections and may wait briefly for a Play Store referral link. It then builds a paged grid of
 * tiles, 18 per page. Tile taps toggle membership in that set, and the continue button is enabled
 * while at least one section is chosen. Sign-in and done both go to AccountLoginActivity with
 * request code 1337, unless done can start first launch directly. onActivityResult then either
 * starts first launch or restarts the app. Lifecycle callbacks log enter and exit usage events and
 * schedule a reminder if the user leaves before finishing.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;

import flipboard.app.R;
import flipboard.gui.FLStaticTextView;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.gui.firstrun.SelectCategoriesGrid;
import flipboard.launch.FirstLaunchHolder;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FirstLaunchHelper2;
import flipboard.util.FlipLog;
import flipboard.util.LengthenedUrlOpener;

import java.util.Set;

public class FirstLaunchCategoryPickerActivity extends FlipboardActivity {

    /**
     * The continue button is enabled only while the selected-section count is at least this value.
     */
    private static int minSelectedSections = 1;

    private String navFrom;
    /**
     * Set once the user finishes or a login succeeds, which stops the enter and exit events in
     * onResume and onPause. It is cleared again when a login returns without success.
     */
    private boolean doneSelected;
    private String partnerId;
    private FirstRunView pagerView;
    private long startTimeMillis = 0;
    private int counter = 0;

    /**
     * Cleared on each resume and checked in onDestroy before a reminder is scheduled.
     */
    private boolean reminderPending;

    @Override
    public final String getScreenName() {
        return "firstlaunch";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.FirstLaunchCategoryPickerActivity");
        super.onCreate(savedInstanceState);

        if (!FlipboardManager.getInstance().isFirstLaunch()) {
            finish();
            return;
        }

        ConfigFirstLaunch config = FirstLaunchHolder.loadFirstLaunch();
        if (config == null) {
            FlipLog.MAIN.error("Exception loading first launch config, can't create a new flipboard now");
            finish();
            return;
        }
        swipeEnabled = false;

        // A user without an account is logged out and isReady is cleared. doneSelecting later
        // reads isReady to choose between starting first launch and going through login.
        if (handler.getCurrentUser().hasNoFlipboardAccount()) {
            handler.logout(this);

            handler.isReady = false;
        }

        // The raw Set cast is needed because firstRunSections is typed Set<? extends
        // FirstRunSection>, which cannot accept add otherwise.
        for (FirstRunSection section : config.SectionsToChooseFrom) {
            if (section.preselected) {
                ((Set) FlipboardManager.getInstance().firstRunSections).add(section);
            }
        }

        Intent intent = getIntent();
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");
        // The subscription is tied to the activity lifecycle and delivers on the main thread. A
        // link arriving within ReferredHandler.delayMs of this point opens the lengthened URL and
        // closes the picker. A later one is only logged, and onError does nothing, so the picker
        // stays as it is.
        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            Observable<LengthenURLResponse> observable = ReferredHandler.lengthenSubject.compose(LifecycleTransformers.bindActivityLifecycle(this)).subscribeOn(rx.schedulers.Schedulers.io()).observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());
            observable.subscribe(new ErrorLoggingSubscriber<LengthenURLResponse>() {
                @Override
                public void onNext(LengthenURLResponse lengthenUrlResponse) {
                    if (SystemClock.elapsedRealtime() - startTime > ReferredHandler.delayMs) {
                        FlipLog.MAIN.info("FirstLaunchCategoryPickerActivity handle timeout");
                    } else {
                        FlipLog.MAIN.info("FirstLaunchCategoryPickerActivity handling flipit referral");
                        LengthenedUrlOpener.openLengthenedUrl(FirstLaunchCategoryPickerActivity.this, lengthenUrlResponse.result, "firstlaunch", null);
                        finish();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                }
            });
        }

        pagerView = new FirstRunView(this);
        setPageTurner(pagerView);

        // Lay out the category tiles, 18 to a page
        FirstRunView firstRunView = pagerView;
        Set<? extends FirstRunSection> selectedSections = FlipboardManager.getInstance().firstRunSections;
        if (config != null) {
            SelectCategoriesGrid grid = null;
            // For example, 40 sections give ceil(40/18) = 3 pages holding 18, 18 and 4 tiles.
            int pageCount = (int) Math.ceil(config.SectionsToChooseFrom.size() / 18.0);
            int tileIndex = 0;
            for (FirstRunSection section : config.SectionsToChooseFrom) {
                // A new page starts whenever tileIndex, before its increment, is a multiple of 18.
                // With 40 sections, pages start at 0 and 18 and show the flip hint, since 1 and 2
                // are below 3. The page at 36 is the last one and gets the continue button, the
                // terms and coverView. A single page of 18 or fewer is always the last page.
                if (tileIndex % 18.0 == 0.0) {
                    View page = FirstRunView.inflate(firstRunView.getContext(), R.layout.first_run_pick_categories, null);
                    grid = (SelectCategoriesGrid) page.findViewById(R.id.first_run_categories_grid);
                    View flipHint = page.findViewById(R.id.flip_hint);
                    if ((int) (tileIndex / 18.0 + 1.0) < pageCount) {
                        flipHint.setVisibility(View.VISIBLE);
                    } else {
                        firstRunView.continueButton = (Button) page.findViewById(R.id.first_run_done_button);
                        // The label changes to "next" only when no pending account exists;
                        // otherwise the layout's own text stays.
                        if (FlipboardManager.getInstance().getPendingAccount() == null) {
                            firstRunView.continueButton.setText(R.string.next_button);
                        }
                        firstRunView.continueButton.setVisibility(View.VISIBLE);
                        firstRunView.coverView = page;
                        firstRunView.showTerms();
                    }
                    firstRunView.addFlippableView(page);
                }
                tileIndex++;
                boolean selected = selectedSections.contains(section);
                // grid is never null here, because the first iteration (tileIndex 0) always
                // creates a page and its grid.
                View tile = SelectCategoriesGrid.inflate(grid.getContext(), R.layout.first_run_category_tile, null);
                tile.setTag(section);
                // A missing selected-image name is derived from the mask name by replacing "mask"
                // with "active". This changes the shared section object, so it happens only once
                // per section.
                if (section.selectedImageName == null && section.maskImageName != null) {
                    section.selectedImageName = section.maskImageName.replace("mask", "active");
                }
                FLStaticTextView title = (FLStaticTextView) tile.findViewById(R.id.first_run_tile_title);
                title.setText(section.title);
                grid.addView(tile);
                if (grid.compact) {
                    ((ImageView) tile.findViewById(R.id.first_run_tile_overlay)).setVisibility(View.GONE);
                }
                SelectCategoriesGrid.updateTile(grid.getContext(), tile, title, section, selected);
            }
        }

        // The start page comes from the intent, default 0. A saved flip_position, written in
        // onSaveInstanceState, overrides it when the activity is recreated.
        int startPage = intent.getIntExtra("extra_first_launch_start_page", 0);
        pagerView.setCurrentViewIndex(startPage);

        if (savedInstanceState != null) {
            int flipPosition = savedInstanceState.getInt("flip_position");
            pagerView.setCurrentViewIndex(flipPosition);
        }

        setContentView(pagerView);

        // Reflects the preselected sections added above, so the button is already enabled if any
        // were preselected.
        pagerView.setButtonEnabled(FlipboardManager.getInstance().firstRunSections.size() >= minSelectedSections);

        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onReminderClick();
            // The reminder click is reported once, and the extra is then removed from this
            // activity's intent so later reads of it do not report it again.
            intent.removeExtra("extra_from_reminder_notification");
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.FirstLaunchCategoryPickerActivity");
        super.onResume();

        FirstLaunchHelper2.showStartupDialogs(this);
        FirstLaunchReminderReceiver.cancelReminder(this);

        reminderPending = false;
        // signedIn is static, so this reset affects every instance. It then tracks only sign-in
        // clicks made since this resume.
        signedIn = false;
        boolean isNewUser = FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount();

        if (!doneSelected) {
            FirstRunView.PageType pageType = pagerView.getCurrentPageType();
            // && binds tighter than ||. An enter event fires for a new user on the cover page, or
            // for any user on the category selector page.
            if (isNewUser && FirstRunView.PageType.cover == pageType || FirstRunView.PageType.category_selector == pageType) {
                UsageEvent event = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch);
                event.set(UsageEvent.CommonEventData.nav_from, navFrom);
                event.set(UsageEvent.CommonEventData.partner_id, partnerId);
                event.set(UsageEvent.CommonEventData.type, pageType);
                if (isNewUser && FirstRunView.PageType.cover == pageType) {
                    // The stored view count rises by one on each such resume and is reported with
                    // the event. For example, a stored 2 is written back as 3 and reported as 3.
                    int viewCount = preferences.getInt("app_view_count", 0);
                    viewCount++;
                    preferences.edit().putInt("app_view_count", viewCount).apply();
                    event.set(UsageEvent.CommonEventData.view_count, viewCount);
                }
                if (isNewUser) {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
                } else {
                    event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.existing_user);
                }
                event.submit();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        boolean isNewUser = FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount();

        // Exit is logged only for new users who have not finished. success is 1 when sign-in was
        // clicked since the last resume, else 0.
        if (!doneSelected && isNewUser) {
            UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
            event.set(UsageEvent.CommonEventData.nav_from, navFrom);
            event.set(UsageEvent.CommonEventData.partner_id, partnerId);
            event.set(UsageEvent.CommonEventData.type, pagerView.getCurrentPageType());
            if (!signedIn) {
                event.set(UsageEvent.CommonEventData.success, 0);
            } else {
                event.set(UsageEvent.CommonEventData.success, 1);
            }
            event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user)
                    .submit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Schedule the reminder if it is not already pending.
        if (!reminderPending && FlipboardManager.getInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current page index so onCreate can restore it after recreation.
        outState.putInt("flip_position", pagerView.getCurrentViewIndex());
    }

    public void onFirstLaunchClick(View v) {
    }

    /**
     * Static, so the value is shared across instances. It is set by the sign-in click, cleared in
     * onResume and read in onPause for the exit event's success field.
     */
    private static boolean signedIn;

    public void onSignInClicked(View v) {
        signedIn = true;
        FlipboardManager.getInstance().savedBundle = null;
        // Request code 1337 is matched in onActivityResult, which decides what happens after
        // login.
        AccountLoginActivity.launchForResult(this, true, true, "firstlaunch", 1337);
    }

    public void doneSelecting(View v) {
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch);
        event.set(UsageEvent.CommonEventData.nav_from, navFrom);
        event.set(UsageEvent.CommonEventData.partner_id, partnerId);
        event.set(UsageEvent.CommonEventData.type, FirstRunView.PageType.category_selector);
        event.set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.new_user);
        event.set(UsageEvent.CommonEventData.success, 1);
        event.submit();

        // Set before branching so that onPause does not log a second exit event after this
        // successful one.
        doneSelected = true;

        // There are three routes. If the install cutoff has not passed, a date_not_set dialog is
        // shown and nothing else happens. If the app is ready, first launch starts directly.
        // Otherwise login is opened for result with code 1337.
        if (!FlipboardManager.getInstance().isAfterInstallCutoff()) {
            AlertDialogFragment alertFragment = new AlertDialogFragment();
            alertFragment.setPositiveText(R.string.ok_button);
            alertFragment.setMessage(R.string.date_not_set);
            alertFragment.showIfAttached(getSupportFragmentManager(), "date");
        } else if (FlipboardManager.getInstance().isReady) {
            FirstLaunchHelper.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
        } else {
            AccountLoginActivity.launchForResult(this,
                    false, true,  "firstlaunch", 1337);
        }
    }

    public void onTileClicked(View tileView) {
        FirstRunSection section = (FirstRunSection) tileView.getTag();

        boolean selected;

        // remove returns true when the section was selected, which turns the toggle off. Otherwise
        // the section is added. The button state and the tile's look are then updated to match.
        if (FlipboardManager.getInstance().firstRunSections.remove(section)) {
            selected = false;
        } else {
            ((Set) FlipboardManager.getInstance().firstRunSections).add(section);
            selected = true;
        }
        pagerView.setButtonEnabled(FlipboardManager.getInstance().firstRunSections.size() >= minSelectedSections);

        SelectCategoriesGrid.updateTile(this, tileView, (FLStaticTextView) tileView.findViewById(R.id.first_run_tile_title), section, selected);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 1337 is handled here; every result, including this one, still goes to
        // super.
        if (requestCode == 1337) {
            // Success needs RESULT_OK and a user who now has an account. Anything else clears
            // doneSelected, so usage events resume on the next pause and resume.
            if (resultCode == RESULT_OK && !FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount()) {
                doneSelected = true;
                // A null data intent is treated as a newly created account.
                boolean loggedIntoExistingAccount = data != null && data.getBooleanExtra("logged_into_existing_account", false);

                if (!loggedIntoExistingAccount) {
                    FlipboardManager.getInstance().post(new Runnable() {
                        @Override
                        public void run() {
                            FirstLaunchHelper.startFirstLaunch(FirstLaunchCategoryPickerActivity.this);
                        }
                    });
                } else {
                    // On an existing account, first-launch state, isReady and the saved redirect
                    // preference are cleared. LaunchActivity then starts in a fresh task that
                    // replaces the current one.
                    FlipboardManager.getInstance().resetFirstLaunchState();

                    FlipboardManager.getInstance().isReady = false;

                    FlipboardManager.getPreferences().edit()
                            .remove("key_playstore_flipit_redirect")
                            .apply();

                    Intent launchIntent = LaunchActivity.createIntent(this);
                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(launchIntent);
                }

            } else {
                doneSelected = false;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
