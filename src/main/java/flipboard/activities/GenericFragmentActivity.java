/*
 * Turns a screen id and a few extras into one hosted fragment: createIntent packs title, screen id
 * and origin into the intent, and onCreate reads the screen id into a field before anything else,
 * binds the toolbar and container, and adds the fragment from createFragment under a fixed tag on
 * a fresh start only. The screen field is shared by createFragment and getScreenName, so it must
 * be set before either runs. An id with no case makes createFragment throw during onCreate.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.discovery.DiscoveryFragment;
import flipboard.gui.personal.ServicesFragment;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.SectionFragment;
import flipboard.gui.section.SuggestedUsersFragment;

/**
 * Shows one fragment below a toolbar. The screen id picks the fragment; callers build the intent
 * with {@link #createIntent} and add the extras that screen reads (user id, section id, token).
 */
public class GenericFragmentActivity extends FlipboardActivity {
    /**
     * Keys for the three values createIntent writes; the screen-specific extras read in
     * createFragment use their own literal keys.
     */
    private static final String EXTRA_TITLE = "extra_title";
    private static final String EXTRA_SCREEN = "extra_screen";
    private static final String EXTRA_NAV_FROM = "extra_nav_from";
    private static final String FRAGMENT_TAG = "generic_fragment";

    // Screen ids: the values are passed by the callers, so they must not change.
    static final int SCREEN_ACCOUNTS = 2;
    static final int SCREEN_REQUEST_LOG = 3;
    static final int SCREEN_FIND_PEOPLE = 5;
    static final int SCREEN_PROFILE_MAGAZINES = 10;
    static final int SCREEN_EMPTY_MAGAZINE = 12;
    static final int SCREEN_AUTHORIZE = 13;
    static final int SCREEN_LICENSES = 15;
    static final int SCREEN_SECTION_DETAILS = 16;
    static final int SCREEN_CONTENT_GUIDE = 26;

    @BindView(R.id.toolbar) FLToolbar toolbar;
    @BindView(R.id.fragment_container) View fragmentContainer;

    /**
     * Screen id from the intent, 0 when absent; read by createFragment to pick the fragment and
     * appended to the name getScreenName returns.
     */
    private int screen;

    /**
     * @param title shown in the toolbar; null keeps the toolbar without a title
     * @param screen which fragment to show (see the SCREEN_ ids)
     */
    public static Intent createIntent(Context context, String title, int screen, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        // A null title is still stored; getStringExtra then returns null and onCreate leaves the
        // toolbar title alone.
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SCREEN, screen);
        intent.putExtra(EXTRA_NAV_FROM, navFrom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Read first so that createFragment and getScreenName both see it; a missing extra gives
        // 0, which matches no case, so a fresh start then throws.
        screen = intent.getIntExtra(EXTRA_SCREEN, 0);

        setContentView(R.layout.fragment_container_with_toolbar);
        // Must follow setContentView, because the toolbar and container are looked up in the
        // inflated layout; otherwise setSupportActionBar would get no toolbar.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            toolbar.setTitle(title);
        }

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(fragmentContainer.getId(), createFragment(intent), FRAGMENT_TAG)
                    .commit();
        }
    }

    private Fragment createFragment(Intent intent) {
        String navFrom = intent.getStringExtra(EXTRA_NAV_FROM);
        // Each case reads only the extras its screen needs; a missing string extra arrives as null
        // and is passed on unchanged.
        switch (screen) {
            case SCREEN_ACCOUNTS:
                return ServicesFragment.newInstance();
            case SCREEN_REQUEST_LOG:
                return RequestLogFragment.newInstance();
            case SCREEN_FIND_PEOPLE:
                return SuggestedUsersFragment.newInstance(intent.getStringExtra("extra_user_id"), navFrom);
            case SCREEN_PROFILE_MAGAZINES:
                return SectionFragment.newInstance(intent.getStringExtra("extra_section_id"), navFrom);
            case SCREEN_EMPTY_MAGAZINE:
                return new EmptyMagazineFragment();
            case SCREEN_AUTHORIZE:
                return FlipboardAuthenticatorFragment.newInstance((Uri) intent.getParcelableExtra("extra_token_uri"));
            case SCREEN_LICENSES:
                return LicensesFragment.newInstance();
            case SCREEN_SECTION_DETAILS:
                return MagazineContributorsFragment.newInstance(intent.getStringExtra("extra_section_id"));
            case SCREEN_CONTENT_GUIDE:
                return new DiscoveryFragment();
            default:
                // Reached for 0 and any id not listed, such as 1 or 4; the exception propagates
                // out of onCreate.
                throw new IllegalArgumentException("unknown screen " + screen);
        }
    }

    @Override
    public String getScreenName() {
        // For example, screen 15 gives generic_fragment_15.
        return "generic_fragment_" + screen;
    }
}
