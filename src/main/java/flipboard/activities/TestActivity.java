/*
 * Exercises FLToolbar features on a demo screen with two toolbars. The first becomes the support
 * action bar, with navigation, the brand color and a follow button for a fixed section. Its menu
 * is filled by onCreateOptionsMenu. The second is configured directly with a long title, a home
 * button, the compose menu and an extra "Test" item with a white-tinted icon. Every click on that
 * item shows its title in a toast.
 */
package flipboard.activities;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.ColorUtils;

public class TestActivity extends FlipboardActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.TestActivity");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.test_layout);

        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        // Being the support action bar, this toolbar receives the menu built in
        // onCreateOptionsMenu.
        setSupportActionBar(toolbar);
        toolbar.setNavigation(true, false, null);
        toolbar.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.brand_red));
        // The section is fetched or created from a fixed id with all other arguments null.
        toolbar.configureFollowButton(FlipboardManager.getInstance().getCurrentUser().getOrCreateSection("259206932", null, null, null, null), "somewhere_out_there");

        FLToolbar toolbar2 = (FLToolbar) findViewById(R.id.toolbar1);
        toolbar2.setBackgroundColor(android.support.v4.content.ContextCompat.getColor(this, R.color.gray_dark));
        toolbar2.setTitle("Hello! This is going to be really long now");
        toolbar2.addHomeButton(null, null, "World");

        // This toolbar is not the action bar, so its menu is inflated and extended directly, not
        // through onCreateOptionsMenu.
        toolbar2.inflateMenu(R.menu.compose_screen);
        MenuItem suggestions = toolbar2.getMenu().add("Test");
        suggestions.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        Drawable icon = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), R.drawable.actionbar_comment, null);
        icon.setColorFilter(ColorUtils.createColorFilter(Color.WHITE));
        suggestions.setIcon(icon);
        toolbar2.addMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Every item on this toolbar, inflated ones included, shows its title and consumes
                // the click.
                Toast.makeText(TestActivity.this, "Clicked " + item.getTitle(), Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.section_screen, menu);

        // The added item uses the untinted icon, unlike the second toolbar's.
        MenuItem suggestions = menu.add("Test");
        suggestions.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        suggestions.setIcon(R.drawable.actionbar_comment);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final String getScreenName() {
        return "test";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.TestActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.TestActivity");
        super.onStart();
    }
}
