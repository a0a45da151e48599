/*
 * Routes to another screen and closes itself at once. A page_type extra of 1 opens the generic
 * fragment screen titled with the accounts string; any other value, including a missing extra,
 * opens the profile screen.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;

public class BriefingProfileShim extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.BriefingProfileShim");

        super.onCreate(savedInstanceState);
        int pageType = getIntent().getIntExtra("page_type", 0);
        if (pageType == 1) {
            startActivity(GenericFragmentActivity.createIntent(this, this.getResources().getString(R.string.your_accounts), 2, "briefing"));
        } else {
            startActivity(new Intent(this, ProfileActivity.class));
        }
        // Finishing right after starting the target removes this activity, so only the target
        // remains.
        finish();
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.BriefingProfileShim");

        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.BriefingProfileShim");

        super.onStart();
    }
}
