/*
 * Each test signs a new user up through the first run, then reaches settings by tapping the
 * profile settings button on the phone home. The helpers chain screens: next waits for an activity
 * started by the given one, checks its class and builds it; row finds a preference by key in the
 * settings ListView's adapter; tap waits for that row and clicks it the way the list would.
 * Signing in goes through the login screen's email step and then its password step, and
 * driver.returnResult hands the finished login back to settings. The notification test fetches the
 * user's state back from the server over HTTP to see what was sent.
 */
package flipboard.activities;

import static flipboard.activities.FirstRunDriver.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import flipboard.StubServerApplication;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Settings reached from the phone's home by taps: sign out and in again, notification settings
 * stored in the user's state on the content server stand-in, the About page's links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class SettingsTest {

    /**
     * Kept as a field because the sign-in test needs the driver again to return the login's
     * result.
     */
    private FirstRunDriver driver;
    private Activity home;

    @Before
    public void firstRun() {
        Application app = RuntimeEnvironment.getApplication();
        driver = new FirstRunDriver(app);
        // Every test starts from this user signed in on the phone home.
        home = driver.firstRun(false, "settings.reader@example.com");
    }

    @Test
    public void signOutAndSignInAgainFromSettingsEndsOnHomeSignedIn() {
        ActivityController<SettingsActivity> settings = openSettings();
        // Sign out asks for confirmation in a MaterialDialog, which the next line accepts.
        tap(settings.get(), SettingsFragment.PREFERENCE_SIGN_OUT);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        FirstRunDriver.idle();
        assertTrue(FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount());
        // The page shows the signed-out rows now.
        assertNull(row(settings.get(), SettingsFragment.PREFERENCE_SIGN_OUT));

        tap(settings.get(), SettingsFragment.PREFERENCE_SIGN_IN);
        Activity login = next(settings.get(), AccountLoginActivity.class).get();
        logIn(login, "first-run-password");
        // The login screen finishes only when the password is accepted.
        FirstRunDriver.idleUntil("the log-in to finish", login::isFinishing);
        // The result of the finished login goes back to settings, with HomeCarouselActivity as the
        // screen expected to follow; the account check comes after this hand-back.
        driver.returnResult(login, settings.get(), HomeCarouselActivity.class);
        assertFalse(FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount());
    }

    @Test
    public void aSyncListenerAddedAfterTheSyncEndedStillHearsItsEndOnce() {
        User user = FlipboardManager.getInstance().getCurrentUser();
        List<User.UserEventType> heard = new ArrayList<>();
        // The sync starts before any listener is added, so the first listener may join while it
        // runs and the second certainly joins after it ended.
        user.sync();
        user.addSyncListener((source, event, value) -> heard.add(event));
        // Waits until the first listener has heard an event, i.e. until the sync has ended.
        FirstRunDriver.idleUntil("the end of the sync", () -> !heard.isEmpty());
        user.addSyncListener((source, event, value) -> heard.add(event));
        // Gives the late listener its chance; the list of exactly two SYNC_SUCCEEDED shows each
        // listener heard the end once and neither heard it twice.
        FirstRunDriver.idle();
        assertEquals(Arrays.asList(User.UserEventType.SYNC_SUCCEEDED, User.UserEventType.SYNC_SUCCEEDED), heard);
    }

    @Test
    public void aWrongPasswordFromSettingsIsRefused() {
        ActivityController<SettingsActivity> settings = openSettings();
        tap(settings.get(), SettingsFragment.PREFERENCE_SIGN_OUT);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        FirstRunDriver.idle();
        tap(settings.get(), SettingsFragment.PREFERENCE_SIGN_IN);
        Activity login = next(settings.get(), AccountLoginActivity.class).get();
        logIn(login, "not-the-password");
        // The refusal shows as a MaterialDialog, so the poll waits until the latest dialog is one
        // and is showing.
        FirstRunDriver.idleUntil("the refusal", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        // The login screen stays open after the refusal, and the user still has no account.
        assertFalse(login.isFinishing());
        assertTrue(FlipboardManager.getInstance().getCurrentUser().hasNoFlipboardAccount());
    }

    @Test
    public void aNotificationSettingChangedIsSentInTheUserState() throws Exception {
        ActivityController<SettingsActivity> settings = openSettings();
        tap(settings.get(), SettingsFragment.PREFERENCE_NOTIFICATION_SETTINGS);
        // The notification rows load into the same settings list, so the wait is for a known key
        // to appear there.
        FirstRunDriver.idleUntil("the notification settings", () -> row(settings.get(), "pushBreakingNews") != null);
        assertEquals("Breaking news", row(settings.get(), "pushBreakingNews").getTitle().toString());
        assertNotNull(row(settings.get(), "pushComments"));
        // The tap switches breaking news on, which is the value expected in the state below.
        tap(settings.get(), "pushBreakingNews");
        // Leaving the notification page with back is followed by the state update; the poll keeps
        // fetching the state until it holds the setting as true.
        settings.get().onBackPressed();
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        FirstRunDriver.idleUntil("the state with the setting on the stand-in",
                () -> state(uid).contains("\"pushBreakingNews\":true"));
    }

    @Test
    public void aboutOpensTheTermsOfUse() {
        ActivityController<SettingsActivity> settings = openSettings();
        tap(settings.get(), SettingsFragment.PREFERENCE_ABOUT);
        Activity about = next(settings.get(), AboutActivity.class).get();
        View terms = FirstRunDriver.find(about.getWindow().getDecorView(), v -> v instanceof android.widget.TextView
                && about.getString(R.string.about_terms_of_use).contentEquals(((android.widget.TextView) v).getText()));
        terms.performClick();
        // The About page opens the link for a result, with the address carried in the
        // detail_open_url extra.
        Intent detail = shadowOf(about).getNextStartedActivityForResult().intent;
        assertEquals("https://reader-app.example/terms", detail.getStringExtra("detail_open_url"));
    }

    // --- helpers ---

    private ActivityController<SettingsActivity> openSettings() {
        // Settings are reached by tapping home's header button rather than built directly, so the
        // real navigation is exercised.
        home.findViewById(R.id.home_carousel_header_profile_settings).performClick();
        return next(home, SettingsActivity.class);
    }

    private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // One-element array so the polling lambda can pass the started intent back out.
        Intent[] started = new Intent[1];
        FirstRunDriver.idleUntil("a screen after " + from.getClass().getSimpleName(),
                () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Checks the started component's class before building it, so landing on a different
        // screen fails here with both names shown.
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        // setup takes the new activity through create, start and resume so its views exist for the
        // caller.
        return Robolectric.buildActivity(type, started[0]).setup();
    }

    /** The preference of that key shown in the settings list, or null. */
    private static Preference row(Activity settings, String key) {
        // The list may not be inflated yet; a null list or adapter makes the method return null
        // instead of failing.
        ListView list = settings.findViewById(android.R.id.list);
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Entries that are not Preference objects are skipped; the first preference with the
            // key is returned.
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return (Preference) adapter.getItem(i);
            }
        }
        return null;
    }

    /** Taps the settings row of that key. */
    private static void tap(Activity settings, String key) {
        // Waits for the row first, so a tap right after a page change still finds its target.
        FirstRunDriver.idleUntil("the row " + key, () -> row(settings, key) != null);
        ListView list = settings.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compared by identity with the row found by key, then clicked through
            // performItemClick with a view built for that position, the path a real tap on the
            // list takes.
            if (list.getAdapter().getItem(i) == row(settings, key)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        // Idles so the click's dialogs and started activities are in place when tap returns.
        FirstRunDriver.idle();
    }

    private static void logIn(Activity login, String password) {
        // Choosing email first brings up the username-or-email field.
        login.findViewById(R.id.account_login_email_button).performClick();
        FirstRunDriver.idle();
        ((EditText) login.findViewById(R.id.account_login_username_or_email)).setText("settings.reader@example.com");
        // The same next button moves on from the email step and later submits the password.
        login.findViewById(R.id.account_login_email_next_button).performClick();
        EditText passwordField = login.findViewById(R.id.account_login_password);
        // The password field only shows after the email step has been accepted.
        FirstRunDriver.idleUntil("the password step", passwordField::isShown);
        passwordField.setText(password);
        login.findViewById(R.id.account_login_email_next_button).performClick();
    }

    /** The user's state as the stand-in keeps it. */
    private static String state(String uid) {
        // Asks the server's getState endpoint for the state of type user under this uid.
        try (InputStream in = new URL(StubServerApplication.server().baseUrl() + "/v1/social/getState/" + uid + "?type=user").openStream()) {
            // The \A delimiter matches only at the start of input, so next returns the whole
            // response body as one token.
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
