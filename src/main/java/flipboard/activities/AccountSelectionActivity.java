/*
 * Passes straight through to AccountLoginActivity and relays its outcome. onCreate starts the
 * login flow from the intent extras. onActivityResult copies the result code onto this activity
 * and finishes it, whatever the request code, and any data intent from the login flow is not
 * passed on.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

@Deprecated
public class AccountSelectionActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle bundle) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.AccountSelectionActivity");
        super.onCreate(bundle);
        Intent intent = getIntent();
        // A missing login-only extra counts as true; when started from the briefing, the
        // navigation source becomes briefing instead of extra_nav_from.
        boolean loginOnly = intent.getBooleanExtra("extra_login_only", true);
        boolean fromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false);
        AccountLoginActivity.launch(this, loginOnly, fromBriefing ? "briefing" : intent.getStringExtra("extra_nav_from"), fromBriefing);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        setResult(resultCode);
        finish();
    }

    @Override
    public final String getScreenName() {
        return "account_selection";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.AccountSelectionActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.AccountSelectionActivity");
        super.onStart();
    }
}
