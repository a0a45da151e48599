/*
 * Runs the older search screen: the content slides up from one action bar height below its place
 * when the activity starts, the result list shows only while the search box holds text, and the
 * back button or any touch no view takes closes the screen without a transition. A query passed
 * under search_text is written into the search view on creation.
 */
package flipboard.gui.discovery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.firebase.perf.metrics.AppStartTrace;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLSearchEditText;
import flipboard.gui.FLSearchView;
import flipboard.toolbox.ColorUtils;
import flipboard.toolbox.ScreenUtil;

public class SearchActivity extends FlipboardActivity {
    @BindView(R.id.searchEditText) FLSearchEditText searchBox;
    @BindView(R.id.search_view) FLSearchView searchView;
    @BindView(R.id.left_button) ImageButton leftButton;
    private int searchBarHeight;
    @BindView(R.id.search_result_list_view) ListView searchList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Each lifecycle hook reports its start time to Firebase Performance's app start trace
        // under this class name before calling super.
        AppStartTrace.setLauncherActivityOnCreateTime("flipboard.gui.discovery.SearchActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_screen_layout);
        ButterKnife.bind(this);
        searchBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        // The content starts shifted down by searchBarHeight; onStart checks for this offset and
        // animates it away.
        getContentContainer().setTranslationY(searchBarHeight);
        searchList.setVisibility(View.GONE);
        View spinner = findViewById(R.id.spinner);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) spinner.getLayoutParams();
        lp.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.row_icon_size_notification), 0);
        spinner.setLayoutParams(lp);
        leftButton.setColorFilter(ColorUtils.getColorFilter(getApplicationContext(), R.color.nav_gray));
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text shows the list; clearing the box refocuses it and hides the
                // list again.
                if(s.length() > 0){
                    searchList.setVisibility(View.VISIBLE);
                }else{
                    focusSearchBox();
                    searchList.setVisibility(View.GONE);
                }
            }
        });

        //fill in search query if there is one
        if(getIntent().hasExtra("search_text")){
            searchView.setSearchQuery(getIntent().getStringExtra("search_text"));
        }
        swipeEnabled = false;
    }

    @Override
    public void onStart(){
        AppStartTrace.setLauncherActivityOnStartTime("flipboard.gui.discovery.SearchActivity");
        super.onStart();
        // getY() is the layout top plus the translation, so with the container's top at 0 this
        // holds only while the onCreate offset is still applied; once the slide ends the
        // translation is 0, and later starts skip it.
        if(getContentContainer().getY() == searchBarHeight){
            // Example: with searchBarHeight at 150 px, the translation goes from 150 to 0 over 100
            // ms, and the box is focused when the slide ends.
            getContentContainer().animate().setDuration(100).translationYBy(-searchBarHeight).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    focusSearchBox();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("flipboard.gui.discovery.SearchActivity");
        super.onResume();
    }

    @Override
    public String getScreenName() {
        return "search";
    }

    /**
     * Runs after the slide-in and whenever the text is cleared: it whitens and focuses the box,
     * hides the soft keyboard and switches the left button to the back arrow icon.
     */
    public void focusSearchBox(){
        int color = ContextCompat.getColor(SearchActivity.this, R.color.white);
        searchBox.setBackgroundColor(color);
        searchBox.requestFocus();
        ScreenUtil.hideKeyboard(SearchActivity.this, searchBox, 0);
        leftButton.setImageResource(R.drawable.material_arrow_back_white_24dp);
    }

    @OnClick( R.id.left_button)
    public void onBackButtonClicked(View view) {
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Calling overridePendingTransition right after super.finish() turns off the exit
        // animation for every path that ends this screen.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Activity.onTouchEvent only sees events that no view consumed, so lifting a finger
        // outside the search views closes the screen; other actions get the default handling.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
                finish();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
