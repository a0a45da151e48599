/*
 * Runs the table-of-contents screen built around a TileGroup of section tiles. Creation first
 * makes sure the user has sections, loading the first-launch defaults unless the user removed
 * them. It then redirects to the first-launch flow when needed, handles the launch intent, builds
 * the tile view and starts a sync for a user without stored state. Each resume watches for sync
 * failures, invalidates or resets every section in the background and calls refreshSections.
 * refreshSections also runs on every network-available event. onPause undoes the observer
 * registration and closes any preview. The current page index survives recreation through the
 * saved state.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.Toaster;
import flipboard.gui.toc.TileGroup;
import flipboard.gui.toc.TOCPage;
import flipboard.launch.FirstLaunchHolder;
import flipboard.model.ConfigFirstLaunch;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.service.User;
import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.toolbox.Observer;
import flipboard.toolbox.rx.LifecycleTransformers;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.usage.UsageTracker;
import flipboard.util.FirstLaunchHelper2;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;
import flipboard.widget.FlipboardWidgetManager;
import rx.functions.Action1;

import java.util.TimerTask;

/**
 * The TOC (table of contents) screen.
 */
public class TOCActivity extends FlipboardActivity {

    /**
     * Created in onCreate after the first-launch check. It serves both as the page turner and as
     * the content view.
     */
    public TileGroup tocView;
    /**
     * Registered in onResume only when the user has no state, then removed and cleared in onPause,
     * so at most one is attached while resumed.
     */
    private Observer<User, User.UserEventType, Object> syncListener;
    /**
     * Cleared on the first onResume.
     */
    private boolean firstResume = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.TOCActivity");

        // Set before super.onCreate runs.
        swipeEnabled = false;
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }

        User user = FlipboardManager.getInstance().getCurrentUser();
        // A null list or one with at most one section counts as an empty TOC; for example, a user
        // with a single section still takes this branch.
        if (user.sections == null || user.sections.size() <= 1) {
            // Defaults are added only when the user has not removed sections and a first-launch
            // config loads; otherwise the case is only reported and logged.
            if (!User.hasRemovedSection()) {
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "TOC_no_sections");
                FlipLog.MAIN.warn("Have to load default TOC, because it's empty.");
                ConfigFirstLaunch firstLaunch = FirstLaunchHolder.loadFirstLaunch();
                if (firstLaunch != null) {
                    user.addSectionFromLaunch(firstLaunch, 0, "sstream_default");
                }
            } else {
                AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "TOC_user_removed_all");
                FlipLog.MAIN.warn("User removed all TOC tiles");
            }
        }

        Intent startIntent = getIntent();
        FlipboardManager.getInstance();
        // On first launch, the incoming extras are forwarded to the first-launch screen, and this
        // activity finishes before any view is built.
        if (FlipboardManager.getInstance().isFirstLaunch()) {
            // Launch the first_launch activity if this is the first launch.
            Intent intent = Navigator.getFirstLaunchIntent(this);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtras(getIntent());
            startActivity(intent);
            finish();
            return;
        }

        // The same handling runs again from onNewIntent when the activity is reused.
        handleIntent(startIntent);

        // Without the extra, the tiles open at page 0.
        int startPageIndex = startIntent.getIntExtra("extra_start_page_index", 0);
        int numSections = user.sections.size();
        tocView = new TileGroup(this);
        setPageTurner(tocView);
        tocView.setCurrentViewIndex(startPageIndex);
        setContentView(tocView);
        TileGroup.log.debug("Starting TOC activity: N sections = %d", numSections);

        // A sync starts here only for a user with a valid uid who has no state yet.
        boolean syncing = user.hasValidUid() && !user.hasUserState();
        if (syncing) {
            user.sync();
        }

        FlipboardWidgetManager.getInstance().updateWidgets();
        // Bound to the activity lifecycle; each NetworkAvailable emission triggers
        // refreshSections, and other states are ignored.
        FlipboardManager.getInstance().getNetworkManager().getNetworkState().observe()
                .compose(LifecycleTransformers.<NetworkState>bindActivityLifecycle(this))
                .subscribe(new Action1<NetworkState>() {
                    @Override
                    public void call(NetworkState networkState) {
                        if (networkState instanceof NetworkAvailable) {
                            refreshSections();
                        }
                    }
                });

        ServiceAlerts.INSTANCE.showOpenArticleSnackbar(getContentContainer());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent startIntent) {
        // A selection path opens the content drawer on top of the TOC.
        if (startIntent.getStringExtra("selection_path") != null) {
            ContentDrawerActivity.launch(this, startIntent.getStringExtra("selection_path"));
        }
        String from = startIntent.getStringExtra("launch_from");
        if (from != null && from.equals("widget")) {
            UsageTracker.INSTANCE.submitWidgetTap(this.getIntent(), null, null, null);
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.TOCActivity");
        super.onResume();
        User user = handler.getCurrentUser();

        // Unlike onCreate, this checks only for missing user state; only SYNC_FAILED events show a
        // toast, and all others are ignored.
        final boolean syncing = !user.hasUserState();
        if (syncing) {
            syncListener = new Observer<User, User.UserEventType, Object>() {
                @Override
                public void onEvent(User source, User.UserEventType eventType, Object message) {
                    switch (eventType) {
                        case SYNC_FAILED:
                            String syncError = getResources().getString(R.string.never_synced_message);
                            Toaster.showTextToast(TOCActivity.this, syncError);
                            break;
                    }
                }
            };
            user.addObserver(syncListener);
        }

        handler.getCurrentUser().addedSections.clear();
        // Runs on a background thread: followed sections are invalidated and all others are reset.
        FlipboardManager.getInstance().runInBackground(new Runnable() {
            @Override
            public void run() {
                for (Section section : handler.getCurrentUser().sections) {
                    if (section.isFollowed()) {
                        section.invalidate();
                    } else {
                        section.reset();
                    }
                }
            }
        });

        ServiceAlerts.INSTANCE.showUpdateAlert(this);
        FirstLaunchHelper2.scheduleStartupChecks(this, 1500);


        if (firstResume) {
            firstResume = false;
            refreshSections();
        } else {
            refreshSections();
        }
        // Every page gets the current availability, so its no-internet view matches the network
        // state at resume time.
        boolean isNetworkAvailable = FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable();
        for (TOCPage page : tocView.getPages()) {
            page.updateNoInternetView(isNetworkAvailable);
        }
    }

    /**
     * Does nothing while offline. When the user needs no refresh, it only redraws the tiles. After
     * a successful fetch, it syncs when not on Wi-Fi and at least 600000 ms (ten minutes) have
     * passed since lastRefreshTime, and otherwise redraws. For example, a gap of 700000 ms on a
     * mobile network syncs, while the same gap on Wi-Fi only redraws. Fetch errors are ignored.
     */
    private void refreshSections() {
        if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
            final User user = handler.getCurrentUser();
            final long now = System.currentTimeMillis();
            if (user.shouldRefresh(now)) {
                user.fetchSections(new FlapService.ResultCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        final boolean shouldSync = !FlipboardManager.getInstance().getNetworkManager().isWifi() && (now - user.lastRefreshTime) >= 600000L;
                        if (shouldSync) {
                            user.sync();
                        } else {
                            if (tocView != null) {
                                tocView.refresh(false);
                            }
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
            } else if (tocView != null) {
                tocView.refresh(false);
            }
        }
    }

    @Override
    protected void onPause() {
        // Pausing always closes an open preview and detaches the sync observer.
        if (tocView != null && tocView.isPreviewShowing()) {
            tocView.hidePreview();
        }
        if (syncListener != null) {
            handler.getCurrentUser().removeObserver(syncListener);
            syncListener = null;
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        // The saved index is applied in onRestoreInstanceState, which runs after onCreate, so it
        // overrides the start page taken from the intent extra.
        out.putInt("flip_position", tocView.getCurrentViewIndex());
        super.onSaveInstanceState(out);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        if (inState.containsKey("flip_position")) {
            tocView.setCurrentViewIndex(inState.getInt("flip_position"));
        }
        super.onRestoreInstanceState(inState);
    }

    public final void syncNow() {
        User user = handler.getCurrentUser();
        // Offline, a toast replaces the sync; the preview is closed in either case.
        if (FlipboardManager.getInstance().getNetworkManager().isNetworkAvailable()) {
            user.sync();
        } else {
            String syncError = getResources().getString(R.string.network_not_available);
            Toaster.showTextToast(this, syncError);
        }
        if (tocView.isPreviewShowing()) {
            tocView.hidePreview();
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true reports the search request as handled after opening the tablet search
        // screen.
        startActivity(new Intent(this, SearchTabletActivity.class));
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back closes an open preview first and only leaves the screen when none is showing.
        if (tocView.isPreviewShowing()) {
            tocView.hidePreview();
        } else {
            super.onBackPressed();
        }
    }

    public void onPageClicked(View v) {
        if (tocView.isPreviewShowing()) {
            tocView.hidePreview();
        }
    }

    public void openContentDrawer(View v) {
        // Opens the drawer with no category and the "simple_content_guide" source label.
        ContentDrawerTabletActivity.launch(this, null, "simple_content_guide");
    }

    public void onAccountClicked(View v) {
        // Opens the drawer on the favorites category, labelled as coming from the avatar.
        ContentDrawerTabletActivity.launch(this, "content_drawer_category_favorites", "avatar");
    }

    @Override
    public final String getScreenName() {
        return "toc";
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.TOCActivity");
        super.onStart();
    }

    /**
     * A TimerTask that opens SettingsActivity from the activity it holds whenever a timer runs it.
     */
    public static final class OpenSettingsTask extends TimerTask {
        final TOCActivity activity;

        public OpenSettingsTask(TOCActivity activity) {
            super();
            this.activity = activity;
        }

        @Override
        public final void run() {
            activity.startActivity(new Intent(activity, SettingsActivity.class));
        }
    }
}
