/*
 * Hosts an FLSearchView for tablets and drives it from intent extras, both on create and when a
 * new intent reaches the running activity. A "search_requested" extra with "search_term" runs that
 * query; without a term it only opens the search UI. Back first lets the search view reset itself
 * and closes the screen only when nothing was reset; closing always plays the slide-out
 * transition. The search view's state follows the activity's saved instance state, and its
 * listeners are detached on destroy.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.app.R;
import flipboard.gui.FLSearchView;

public class SearchTabletActivity extends ContentDrawerActivity {
    protected FLSearchView searchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.activities.SearchTabletActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_tablet);
        searchView = findViewById(R.id.search_view);
        // Drawer state is restored only after the layout exists.
        restoreDrawerState(savedInstanceState);
        handleSearchIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSearchIntent(intent);
    }

    @Override
    protected final void onBackNavigated() {
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    public void onBackPressed() {
        // resetSearch returning false means nothing was reset, so back closes the screen.
        if (!searchView.resetSearch()) {
            finishOtherSections();
        }
    }

    public void onClickOutside(View view) {
        finishOtherSections();
    }

    /**
     * Closes only this activity, with the same slide-out transition as back navigation.
     */
    @Override
    public final void finishOtherSections() {
        finish();
        overridePendingTransition(R.anim.stack_push, R.anim.slide_out_to_end);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        searchView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        searchView.restoreState(savedInstanceState);
    }

    private void handleSearchIntent(Intent intent) {
        Bundle appData = intent.getExtras();
        // Without extras or with "search_requested" false, the search view is left unchanged.
        if (appData != null && appData.getBoolean("search_requested")) {
            String searchTerm = appData.getString("search_term");
            if (searchTerm != null) {
                searchView.setSearchQuery(searchTerm);
            } else {
                searchView.showSearch();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        searchView.detachListeners();
    }

    @Override
    public final String getScreenName() {
        return "search_tablet";
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.activities.SearchTabletActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.activities.SearchTabletActivity");
        super.onStart();
    }
}
