// Stand-in for the help-centre SDK's own activity (the SDK is not served by any registry), written
// from SessionRegistry's show* entry points and ToolbarFragment (which finds the activity's
// flow_fragment_container and its AppCompat action bar): it holds the host screen, opened with the
// intent's extras.
package com.helpshift.support;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.helpshift.R;
import com.helpshift.support.fragments.HostFragment;

public final class SupportActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hs__support_activity);
        if (savedInstanceState == null) {
            Bundle args = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.flow_fragment_container, HostFragment.newInstance(args)).commit();
        }
    }
}
