/*
 * Acts as a pass-through screen. On creation it opens the account login flow right away, using a
 * navigation source taken from its intent. When that flow returns, it passes the result code to
 * its own caller and closes.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

@Deprecated
public class CreateAccountActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.CreateAccountActivity");
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        // When started from the briefing, the source is forced to "briefing" and the
        // "extra_nav_from" extra is ignored. Otherwise that extra is passed through as is, and may
        // be null.
        AccountLoginActivity.launch(this, false,
                initializedFromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"), initializedFromBriefing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every returned result is copied to this activity's caller, whatever its request code,
        // and the screen then closes.
        setResult(resultCode);
        finish();
    }

    @Override
    public final String getScreenName() {
        return "create_account";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.CreateAccountActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.CreateAccountActivity");
        super.onStart();
    }
}
