/*
 * Hosts ComposeFragment under a styled toolbar, forwards send taps to it, and asks for
 * confirmation before back or up navigation would discard pending text. The fragment is created
 * with the intent extras the first time the activity is created, and found again by its "compose"
 * tag after recreation. finish reports the accumulated active time for the fragment's section to
 * SectionViewTracker and returns RESULT_OK.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.section.SectionItemState;
import flipboard.gui.section.SectionViewTracker;

public class ComposeActivity extends FlipboardActivity {
    @BindView(R.id.toolbar)
    FLToolbar toolbar;

    ComposeFragment composeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ComposeActivity");
        // Passing null to super.onCreate keeps saved fragments from being restored;
        // composeFragment stays null, which is why every later use checks it first.
        if ( isFinishing() || finishing) {
            // Already finishing; skip the setup.
            super.onCreate(null);
            return;
        }
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawableResource(R.color.background_light);
        setContentView(R.layout.fragment_container_with_toolbar);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.getStyled().setShowDivider(true);

        // The "compose" tag links this add to the lookup after recreation; the two strings must
        // match.
        if (savedInstanceState == null) {
            composeFragment = new ComposeFragment();
            composeFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, composeFragment, "compose").commit();
        } else {
           composeFragment = (ComposeFragment)getSupportFragmentManager().findFragmentByTag("compose");
        }
    }

    public void send(View v) {
        if (null != composeFragment) {
            composeFragment.send();
        }
    }

    @Override
    public void onBackPressed() {
        if (null != composeFragment && composeFragment.hasPendingText()) {
            showDiscardConfirmation(new Runnable() {
                @Override
                public void run() {
                    // Calls the base back behaviour directly, skipping this override, so
                    // confirming does not show the dialog again.
                    ComposeActivity.super.onBackPressed();
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void navigateUp() {
        Runnable navigateBack = new Runnable() {
            @Override
            public void run() {
                if (launchedByFlipboard) {
                    ComposeActivity.super.onBackPressed();
                } else {
                    // Not launched from within the app, so open the launch activity instead.
                    Intent launchActivityIntent = LaunchActivity.createIntent(ComposeActivity.this);
                    // If the launch activity is already in the task, these flags clear the
                    // activities above it and reuse it rather than stacking a new copy.
                    launchActivityIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityAndFinish(launchActivityIntent);
                }
            }
        };

        if (null != composeFragment && composeFragment.hasPendingText()) {
            showDiscardConfirmation(navigateBack);
        } else {
            navigateBack.run();
        }
    }

    /**
     * The action runs only from the positive OK button; the neutral cancel button leaves the
     * screen as it is.
     */
    final void showDiscardConfirmation(final Runnable action) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setTitle(R.string.compose_clear_title);
        fragment.setMessage(R.string.compose_clear_msg);
        fragment.setNeutralText(R.string.cancel_button);
        fragment.setPositiveText(R.string.ok_button);
        fragment.listener = new DialogListenerAdapter() {
            @Override
            public void onPositive(android.support.v4.app.DialogFragment fragment) {
                action.run();
            }
        };
        fragment.showIfAttached(getSupportFragmentManager(), "data_loss");
    }

    @Override
    public void finish() {
        Intent result = new Intent();

        // Duration is the stored active time plus the current resumed stretch when resumeTime is
        // positive; for example, 30000 ms stored and resumed 5000 ms ago give 35000.
        long usageDuration = activeTime;
        if (resumeTime > 0) {
            usageDuration += System.currentTimeMillis() - resumeTime;
        }

        // composeFragment is null when onCreate skipped the setup, so it is checked before use.
        if (composeFragment != null && composeFragment.section != null) {
            SectionViewTracker.trackers.emit(new SectionItemState(composeFragment.section, usageDuration));
        }

        setResult(Activity.RESULT_OK, result);
        super.finish();
    }

    @Override
    public final String getScreenName() {
        return "compose";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ComposeActivity");
        super.onResume();
    }

    @Override 
	protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ComposeActivity");
        super.onStart();
    }

}
