/*
 * Shows the first-launch cover screen, with a panning image and a continue button, and sends the
 * user either to account login or straight into the first-launch flow. onCreate builds the tagline
 * and counts each start of this activity in the "app_view_count" preference. When the intent asks
 * for it, onCreate also waits for a lengthened Play Store referral URL and opens that instead.
 * onResume and onPause log enter and exit usage events, and the loginStarted/returnedFromLogin
 * pair suppresses them across the trip to the login screen started by onClickContinue.
 * onActivityResult completes first launch after a successful login; onDestroy schedules a reminder
 * while first launch is unfinished.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;

import flipboard.app.R;
import flipboard.gui.IconButton;
import flipboard.gui.PanningImageView;
import flipboard.launch.FirstLaunchHolder;
import flipboard.model.ConfigFirstLaunch;
import flipboard.model.FirstRunSection;
import flipboard.model.LengthenURLResponse;
import flipboard.receivers.FirstLaunchReminderReceiver;
import flipboard.service.FlipboardManager;
import flipboard.service.ReferredHandler;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FeedTextUtil;
import flipboard.util.FirstLaunchHelper;
import flipboard.util.FlipLog;
import flipboard.util.OnboardingPrefs;
import flipboard.util.LengthenedUrlOpener;
import flipboard.util.FirstLaunchHelper2;

import java.util.List;

public class FirstLaunchCoverActivity extends FlipboardActivity {

    @BindView(R.id.first_launch_cover_continue)
    IconButton continueButton;

    @BindView(R.id.first_launch_cover_image)
    PanningImageView coverPanningImageView;

    /**
     * Taken from the launching intent and sent with every usage event, and as the analytics
     * "source"; partnerId below is read and used the same way.
     */
    private String navFrom;
    private String partnerId;
    private long launchTimestamp;
    private int pendingCount;
    /**
     * Set by a continue tap during the current visit and reset in onResume; the exit event reports
     * it as success 1 or 0.
     */
    private boolean continueTapped;
    /**
     * While true, onResume and onPause skip their usage events. It is set in onPause from
     * loginStarted and cleared by onActivityResult when login fails or is cancelled.
     */
    private boolean returnedFromLogin;

    /**
     * Set when the login screen is opened; copied into returnedFromLogin on pause so that
     * the usage events are skipped until the user comes back from login.
     */
    private boolean loginStarted;

    public FirstLaunchCoverActivity() {
        launchTimestamp = 0;
        pendingCount = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Reported before super.onCreate so the trace time marks the very start of this activity's
        // creation; onStart and onResume report their times the same way.
        AppStartTrace.setLauncherActivityOnCreateTime(FirstLaunchCoverActivity.class.getName());
        super.onCreate(savedInstanceState);
        swipeEnabled = false;
        // Cleared so that onClickContinue offers login to a user without an account or with
        // pending details; onActivityResult clears it again after a login.
        FlipboardManager.getInstance().isReady = false;
        setContentView(R.layout.first_launch_cover);
        ButterKnife.bind(this);

        TextView tagLineTextView = (TextView) findViewById(R.id.first_launch_cover_tagline);

        SpannableStringBuilder taglineSpannable = new SpannableStringBuilder();
        // The tagline is two upper-cased lines: the app title in the bold typeface, then the value
        // proposition in the default style.
        FeedTextUtil.appendStyled(taglineSpannable, getString(R.string.flipboard_app_title).toUpperCase(), FlipboardManager.getInstance().getBoldTypeface());
        taglineSpannable.append("\n");
        taglineSpannable.append(getString(R.string.first_launch_cover_value_prop_title_news_for_every_passion).toUpperCase());
        tagLineTextView.setText(taglineSpannable);

        // The subscription is bound to this activity's lifecycle, and events for other activities
        // are ignored. The stored count therefore rises by one per start of this instance, e.g.
        // from 0 to 1 on the first show, and onResume reports it as view_count.
        ActivityTracker.observeEvents()
                .compose(LifecycleTransformers.bindActivityLifecycle(this))
                .subscribe(new rx.functions.Action1() {

                    @Override
                    public void call(Object event) {
                        ActivityTracker.ActivityEvent activityEvent = (ActivityTracker.ActivityEvent) event;
                        if (activityEvent instanceof ActivityTracker.ActivityEvent.ActivityStarted
                                && activityEvent.getActivity() == FirstLaunchCoverActivity.this) {
                            int launchCount = FlipboardManager.getInstance().getPreferences().getInt("app_view_count", 0) + 1;
                            FlipboardManager.getInstance().getPreferences().edit().putInt("app_view_count", launchCount).apply();
                        }
                    }
                });

        Intent intent = getIntent();
        // The flag is removed from the intent after the click is reported, so later reads of this
        // intent don't report it again.
        if (intent.getBooleanExtra("extra_from_reminder_notification", false)) {
            FirstLaunchReminderReceiver.onReminderClick();
            intent.removeExtra("extra_from_reminder_notification");
        }
        navFrom = intent.getStringExtra("flipboard_nav_from");
        partnerId = intent.getStringExtra("usage_partner_id");

        if (intent.getBooleanExtra("subscribe_to_play_store_referral", false)) {
            final long startTime = SystemClock.elapsedRealtime();
            // The referral result is subscribed on the IO scheduler, delivered on the main thread,
            // and dropped once the lifecycle ends.
            Observable observable = ReferredHandler.lengthenSubject
                    .compose(LifecycleTransformers.bindActivityLifecycle(this))
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .observeOn(rx.android.schedulers.AndroidSchedulers.mainThread());

            observable.subscribe(new ErrorLoggingSubscriber<LengthenURLResponse>() {
                @Override
                public void onNext(LengthenURLResponse response) {
                    // A result that arrives later than ReferredHandler.delayMs after the
                    // subscription is only logged, and the cover stays visible. With a delay of
                    // 3000 ms, for example, a result at 3500 ms is ignored, while one at 2000 ms
                    // opens the URL and finishes this activity.
                    if (SystemClock.elapsedRealtime() - startTime > ReferredHandler.delayMs) {
                        FlipLog.MAIN.info("FirstLaunchCoverActivity handle timeout");
                    } else {
                        LengthenedUrlOpener.openLengthenedUrl(FirstLaunchCoverActivity.this,
                                response.result, "firstlaunch", null);
                        finish();
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    // errors are ignored here
                }
            });
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(FirstLaunchCoverActivity.class.getName());
        super.onResume();
        FirstLaunchHelper2.showStartupDialogs(this);
        // Any pending reminder is cancelled while the cover is shown; onDestroy schedules it again
        // if first launch is still incomplete.
        FirstLaunchReminderReceiver.cancelReminder(this);

        // The label follows the same preference that onClickContinue checks when deciding whether
        // to open login.
        if (FlipboardManager.getInstance().getPreferences().getBoolean("pref_pending_account_details", false)) {
            continueButton.setText(R.string.finish_account_setup);
        } else {
            continueButton.setText(R.string.first_launch_get_started_button);
        }

        if (coverPanningImageView != null) {
            coverPanningImageView.startPan();
        }

        // Both flags are reset on every resume, so the exit event reflects only this visit and a
        // login attempt from an earlier visit doesn't carry over.
        continueTapped = false;
        loginStarted = false;
        // Skipped after a successful login, when returnedFromLogin is still true; the same view
        // count also goes to analytics as "quantity".
        if (!returnedFromLogin) {
            int viewCount = FlipboardManager.getInstance().getPreferences().getInt("app_view_count", 0);
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .set(UsageEvent.CommonEventData.view_count, viewCount)
                    .submit();
            Bundle bundle = new Bundle();
            bundle.putString("source", navFrom);
            bundle.putInt("quantity", viewCount);
            FlipboardManager.getInstance().getAnalytics().logEvent("first_launch_cover", bundle);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (coverPanningImageView != null) {
            coverPanningImageView.stopPan();
        }
        // The order matters. The exit event is decided by the old flag, and only then is the flag
        // copied from loginStarted. Leaving for login therefore logs one exit and suppresses the
        // next enter and exit.
        if (!returnedFromLogin) {
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, "cover")
                    .set(UsageEvent.CommonEventData.success, continueTapped ? 1 : 0)
                    .set(UsageEvent.CommonEventData.method, UsageEvent.MethodEventData.unknown)
                    .set(UsageEvent.CommonEventData.nav_from, navFrom)
                    .set(UsageEvent.CommonEventData.partner_id, partnerId)
                    .submit();
        }
        returnedFromLogin = loginStarted;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A reminder is scheduled only while first launch has not been completed.
        if (FlipboardManager.getInstance().isFirstLaunch()) {
            FirstLaunchReminderReceiver.scheduleReminder(this);
        }
    }

    @OnClick(R.id.first_launch_cover_tap_target)
    public void onClickCover() {
    }

    @OnClick(R.id.first_launch_cover_continue)
    public void onClickContinue() {
        // Login opens only when the manager is not ready and the user either has no account or has
        // pending account details; otherwise the first-launch flow starts directly. Request code
        // 1338 ties the login result to onActivityResult.
        continueTapped = true;
        User user = FlipboardManager.getInstance().getCurrentUser();
        boolean needsLogin = user.hasNoFlipboardAccount() || FlipboardManager.getInstance().getPreferences().getBoolean("pref_pending_account_details", false);
        if (!FlipboardManager.getInstance().isReady && needsLogin) {
            loginStarted = true;
            AccountLoginActivity.launchForResult(this, false, true, "firstlaunch", 1338);

        } else {
            FirstLaunchHelper.startFirstLaunch(this);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Success needs both RESULT_OK and a current user who now has an account. Anything else
        // clears returnedFromLogin, so the following onResume logs enter again.
        if (requestCode == 1338) {
            if (resultCode == Activity.RESULT_OK && !FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount()) {
                boolean isLoggedIntoExistingAccount = data != null && data.getBooleanExtra("logged_into_existing_account", false);
                // For a new account, the onboarding state is stored as 2 and the default topic
                // sections are added. Only the last addSection call passes true as its third
                // argument; with 3 sections that is i = 2.
                if (!isLoggedIntoExistingAccount) {
                    OnboardingPrefs.putOnboardingPref("flipboard.app.PREF_KEY_ONBOARDING_STATE", 2);
                    FirstLaunchHolder holder = FirstLaunchHolder.INSTANCE;
                    ConfigFirstLaunch firstLaunch = FirstLaunchHolder.loadFirstLaunch();
                    if (firstLaunch != null && firstLaunch.TopicPickerDefaultSections != null) {
                        User user = FlipboardManager.getInstance().getCurrentUser();
                        List<FirstRunSection> sections = firstLaunch.TopicPickerDefaultSections;
                        int numSections = sections.size();
                        for (int i = 0; i < numSections; i++) {
                            FirstRunSection firstRunSection = sections.get(i);
                            user.addSection(new Section(firstRunSection, firstRunSection.title), true, i == numSections - 1, "firstlaunch", null);
                        }
                    }
                }
                // Completes first launch, clears the ready flag and the redirect preference, then
                // restarts at LaunchActivity in a new, cleared task. Clearing the task also
                // removes this activity.
                FlipboardManager.getInstance().completeFirstLaunch();
                FlipboardManager.getInstance().isReady = false;
                FlipboardManager.getInstance().getPreferences().edit().remove("key_playstore_flipit_redirect").apply();
                Intent intent = LaunchActivity.createIntent(this);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                returnedFromLogin = false;
            }
        }
        // Called for every request code so that other results still reach the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String getScreenName() {
        return "firstlaunch_cover";
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(FirstLaunchCoverActivity.class.getName());
        super.onStart();
    }
}
