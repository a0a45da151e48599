/*
 * Each test runs a new user's first run and then starts home again with a chosen launch count,
 * time of the first rate/update check and number of update alerts already shown, and checks the
 * update dialog or the rate-me card that follows. laterStart sets launchCount on the manager by
 * reflection and writes rate_time and update_alert_count into the preferences before the launch,
 * so home reads them as it starts. The forced-update test instead calls showUpdateDialog itself
 * after raising the minimum version, and puts the old value back afterwards.
 */
package flipboard.activities;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.TABLET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import flipboard.app.R;
import flipboard.flip.FlipView;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.section.item.RateMeItemView;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.ServiceAlerts;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update alert and the rate-me card, with the stand-in config's values, on later starts of
 * home after a new user's first run.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {

    /**
     * Milliseconds in one day; multiplied to place the first check that many days in the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * JUnit makes a new test instance per method, so each test gets its own driver.
     */
    private final FirstRunDriver driver = new FirstRunDriver(RuntimeEnvironment.getApplication());

    @Test
    @Config(qualifiers = PHONE)
    public void theUpdateAlertShowsOnThePhoneHomeAndOpensTheDownload() {
        // Six launches, the first check two days ago and no alerts shown yet are the values under
        // which the update alert is expected on the phone home.
        Activity home = laterStart(false, 6, 2 * DAY, 0);
        MaterialDialog alert = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The negative button carries the cancel label, so this alert can be dismissed, unlike the
        // forced one tested below.
        assertEquals(home.getString(R.string.cancel_button), alert.getActionButton(DialogAction.NEGATIVE).getText().toString());
        alert.getActionButton(DialogAction.POSITIVE).performClick();
        Intent download = shadowOf(home).getNextStartedActivity();
        // The positive button starts a view of the config's download URL as the intent data.
        assertEquals(ConfigAccess.getConfigSetting().AppDownloadURL, download.getDataString());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theUpdateAlertShowsOnTheTablet() {
        // Same values as the phone test; laterStart launches TOCActivity as the tablet home.
        laterStart(true, 6, 2 * DAY, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void aForcedUpdateHasNoCancelAndClosesHomeWhenDismissed() {
        // The first run is called directly rather than through laterStart, because the dialog is
        // shown by hand below and the launch values play no part.
        Activity home = driver.firstRun(false, "forced.reader@example.com");
        // A config whose minimum version is above the app's (the config is kept across tests).
        String minimum = ConfigAccess.getConfigSetting().AppMinimumVersion;
        ConfigAccess.getConfigSetting().AppMinimumVersion = "9.0";
        try {
            ServiceAlerts.INSTANCE.showUpdateDialog(home);
            FirstRunDriver.idle();
            MaterialDialog alert = (MaterialDialog) ShadowDialog.getLatestDialog();
            // An empty negative label means the alert offers no cancel button.
            assertEquals("", alert.getActionButton(DialogAction.NEGATIVE).getText().toString());
            // Cancelling stands for backing out of the alert; with a forced update that must
            // finish home.
            alert.cancel();
            FirstRunDriver.idle();
            assertTrue(home.isFinishing());
        } finally {
            // Restored in finally so later tests see the original minimum even when an assertion
            // above fails.
            ConfigAccess.getConfigSetting().AppMinimumVersion = minimum;
        }
    }

    @Test
    @Config(qualifiers = PHONE)
    public void theRateMeCardShowsInTheCoverStoriesAndItsButtonsWork() {
        // Ten launches and eight days after the first check; the update alerts are used up.
        Activity home = laterStart(false, 11, 8 * DAY, ConfigAccess.getConfigSetting().MaxUpdateAlerts);
        // The card's page is not known, so the wait below flips through this view's pages looking
        // for it.
        FlipView flipView = (FlipView) FirstRunDriver.find(home.getWindow().getDecorView(), v -> v instanceof FlipView && v.isShown());
        RateMeItemView[] card = new RateMeItemView[1];
        // Each poll searches the current page for the card and, if it is missing and a next page
        // exists, flips one page forward without animation; on the last page it stops flipping and
        // just keeps waiting.
        FirstRunDriver.idleUntil("the rate-me card", () -> {
            card[0] = (RateMeItemView) FirstRunDriver.find(flipView.getCurrentView(), v -> v instanceof RateMeItemView);
            if (card[0] == null && flipView.getCurrentItem() + 1 < flipView.getAdapter().getCount()) {
                flipView.flipToItem(flipView.getCurrentItem() + 1, false);
            }
            return card[0] != null;
        });
        assertEquals(home.getString(R.string.show_rate_me_message), ((TextView) card[0].findViewById(R.id.rate_me_message)).getText().toString());

        // Tapping no must store "no" as rate_state and bring up the support button.
        card[0].findViewById(R.id.rate_me_no_button).performClick();
        FirstRunDriver.idle();
        assertEquals("no", FlipboardManager.getInstance().getPreferences().getString("rate_state", null));
        assertEquals(View.VISIBLE, card[0].findViewById(R.id.rate_me_support_button).getVisibility());

        card[0].findViewById(R.id.rate_me_yes_button).performClick();
        // Lets the click debouncer (shared by every bound view) take clicks again.
        FirstRunDriver.idle();
        // Yes starts a view of the config's rating URL.
        assertEquals(ConfigAccess.getConfigSetting().AppRatingURL, shadowOf(home).getNextStartedActivity().getDataString());
    }

    /**
     * A new user's first run, then home started again as after that many launches, with the
     * first rate/update check that long ago and that many update alerts shown.
     */
    private Activity laterStart(boolean tablet, int launches, long sinceCheck, int updateAlerts) {
        // The first run happens only while no account is signed in, so a user left signed in by an
        // earlier test is reused; the first run's home is finished so only the one launched below
        // is running.
        if (FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount()) {
            driver.firstRun(tablet, (tablet ? "tablet" : "phone") + ".prompts@example.com").finish();
        }
        FlipboardManager manager = FlipboardManager.getInstance();
        try {
            // The manager's launch count is written straight into its field, since the test needs
            // a count that ordinary launches would take many starts to reach.
            java.lang.reflect.Field launchCount = FlipboardManager.class.getField("launchCount");
            launchCount.setAccessible(true);
            launchCount.setInt(manager, launches);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // rate_time becomes now minus sinceCheck, so 8 * DAY places the first check eight days
        // back; apply updates the in-memory preferences at once, before the launch reads them.
        manager.getPreferences().edit().putLong("rate_time", System.currentTimeMillis() - sinceCheck)
                .putInt("update_alert_count", updateAlerts).apply();
        Class<? extends Activity> type = tablet ? TOCActivity.class : HomeCarouselActivity.class;
        Activity home = driver.launch(type);
        // Idles so whatever home schedules on start, such as the update dialog, is in place before
        // the caller looks.
        FirstRunDriver.idle();
        return home;
    }
}
