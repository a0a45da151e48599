/*
 * Hosts the profile screen: a white, non-inverted toolbar above a container that holds a
 * GuideFragment. onCreate inflates the layout, binds the views with Butter Knife, styles the
 * toolbar, and then adds the fragment under the "PROFILE" tag.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;

/**
 * Activity that shows the profile fragment below a toolbar.
 */
public class ProfileActivity extends FlipboardActivity {
    @BindView(R.id.toolbar) FLToolbar toolbar;
    @BindView(R.id.fragment_container) View fragmentContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Records the create time for Firebase Performance app-start tracing before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.ProfileActivity");
        super.onCreate(savedInstanceState);
        bottomSheetEnabled = true;

        setContentView(R.layout.fragment_container_with_toolbar);
        // Binding must follow setContentView, because the views are looked up in that layout.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        // The title, background and styling are applied after setSupportActionBar, on the bound
        // toolbar.
        toolbar.setTitle(R.string.profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.getStyled().setInverted(false);

        FragmentManager manager = getSupportFragmentManager();

        // A new GuideFragment, tagged "PROFILE", is added only when none has been restored
        // from saved state.
        if (manager.findFragmentByTag("PROFILE") == null) {
            manager.beginTransaction()
                    .add(fragmentContainer.getId(), new GuideFragment(), "PROFILE")
                    .commit();
        }
    }

    @Override
    public final String getScreenName() {
        // The name this screen reports as its identifier.
        return "profile";
    }


    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.ProfileActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.ProfileActivity");
        super.onStart();
    }
}
