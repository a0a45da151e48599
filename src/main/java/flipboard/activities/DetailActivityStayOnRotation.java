/*
 * Runs DetailActivity unchanged, adding only launcher start-time stamps through AppStartTrace
 * before each of onCreate, onStart and onResume.
 */
package flipboard.activities;

import android.os.Bundle;

import com.google.firebase.perf.metrics.AppStartTrace;

public class DetailActivityStayOnRotation extends DetailActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.DetailActivityStayOnRotation");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.DetailActivityStayOnRotation");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.DetailActivityStayOnRotation");
        super.onStart();
    }
}
