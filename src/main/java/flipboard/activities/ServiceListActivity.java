/*
 * Hosts a ServiceListFragment inside the layout's fragment container, set up from four intent
 * string extras: account id, page key, title and section list item.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.personal.ServiceListFragment;

public class ServiceListActivity extends FlipboardActivity {

    @BindView(R.id.fragment_container) View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ServiceListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service_list);

        // Binding fills fragmentContainer, whose id is needed when the fragment is added.
        ButterKnife.bind(this);

        final Intent intent = getIntent();
        // The fragment is built on every create but only added when there is no saved state.
        ServiceListFragment fragment = ServiceListFragment.newInstance(
                intent.getStringExtra("key_account_id"),
                intent.getStringExtra("key_pagekey"),
                intent.getStringExtra("key_title"),
                intent.getStringExtra("key_section_list_item"));
        // Added on first create only, under the tag "SERVICE_LIST"; after recreation the fragment manager restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(fragmentContainer.getId(), fragment, "SERVICE_LIST")
                    .commit();
        }
    }

    @Override
    public final String getScreenName() {
        return "service_list";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ServiceListActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ServiceListActivity");
        super.onStart();
    }
}
