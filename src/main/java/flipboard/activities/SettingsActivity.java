/*
 * Hosts settings sections as fragments on a back stack, and lets other components move through
 * them by broadcast. Each section is a SettingsFragment pushed with its section key as both
 * fragment tag and back-stack name, which is how the visible fragment is found again. While the
 * activity is resumed, an "fl_settings_change" broadcast pushes a new section and
 * "fl_settings_back" acts as a back press. Back on the last entry finishes the activity; otherwise
 * it pops the stack and replays any pending result to the fragment that is revealed.
 */
package flipboard.activities;

import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.toolbox.usage.UsageEvent;

public class SettingsActivity extends FlipboardActivity {
    /**
     * These three fields hold a result for replay to the fragment revealed by the next back press.
     * onBackPressed clears the flag after delivering it.
     */
    boolean pendingResult = false;
    int resultRequestCode = -1;
    int resultCode = -1;
    @BindView(R.id.toolbar)
    FLToolbar toolbar;
    private final IntentFilter filter = new IntentFilter();
    private BroadcastReceiver receiver;

    @Override
    public final String getScreenName() {
        return "settings";
    }

    final void showSection(Intent intent) {
        // Without the extra the key is 0. If the extra exists but is not an int, getIntExtra falls
        // back to -1.
        int sectionKey = intent.hasExtra("pref_section_key") ? intent.getIntExtra("pref_section_key", -1) : 0;
        String dialog = intent.hasExtra("pref_dialog") ? intent.getStringExtra("pref_dialog") : null;
        // The key serves as both tag and back-stack name; getCurrentFragment depends on the two
        // matching.
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, SettingsFragment.newInstance(sectionKey, dialog), String.valueOf(sectionKey)).addToBackStack(String.valueOf(sectionKey)).commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SettingsActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container_with_toolbar_inverted);
        // Fills the toolbar field through SettingsActivity_ViewBinding, so it must run before the
        // toolbar is used.
        ButterKnife.bind(this);
        toolbar.setAutoFitTitleEnabled(false);
        setSupportActionBar(toolbar);
        this.filter.addAction("fl_settings_change");
        this.filter.addAction("fl_settings_back");
        // Only the two registered actions reach this receiver, so any action other than a section
        // change is treated as back.
        this.receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                if ("fl_settings_change".equals(intent.getAction())) {
                    SettingsActivity.this.showSection(intent);
                } else {
                    SettingsActivity.this.onBackPressed();
                }
            }
        };
        // On recreation the fragment manager restores the back stack itself, so the first section
        // is pushed only on first creation.
        if (savedInstanceState == null) {
            showSection(getIntent());
        }
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.general).set(UsageEvent.CommonEventData.type, "settings").submit();
        // After every push or pop the title follows the top fragment: key 1 shows the
        // notifications title, and every other key shows the general settings title.
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public final void onBackStackChanged() {
                SettingsFragment current = SettingsActivity.this.getCurrentFragment();
                if (current != null) {
                    SettingsActivity.this.toolbar.setTitle(current.sectionKey == 1 ? R.string.settings_notifications_title : R.string.settings_vc_title);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SettingsActivity");
        super.onResume();
        // Registered only between onResume and onPause, so broadcasts sent while paused are not
        // handled.
        registerReceiver(this.receiver, this.filter);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SettingsActivity");
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(this.receiver);
    }

    @Override
    public void onBackPressed() {
        // With one entry left, popping would empty the container, so the activity closes instead.
        if (getFragmentManager().getBackStackEntryCount() == 1) {
            finish();
            return;
        }
        getFragmentManager().popBackStack();
        if (this.pendingResult) {
            // popBackStack is asynchronous. Running the pending transactions makes the revealed
            // fragment current before it receives the result.
            getFragmentManager().executePendingTransactions();
            getCurrentFragment().onActivityResult(this.resultRequestCode, this.resultCode, null);
            this.pendingResult = false;
        }
    }

    private SettingsFragment getCurrentFragment() {
        // Finds the fragment whose tag equals the name of the top back-stack entry. Returns null
        // when the stack is empty.
        return getFragmentManager().getBackStackEntryCount() == 0 ? null : (SettingsFragment) getFragmentManager().findFragmentByTag(getFragmentManager().getBackStackEntryAt(getFragmentManager().getBackStackEntryCount() - 1).getName());
    }
}
