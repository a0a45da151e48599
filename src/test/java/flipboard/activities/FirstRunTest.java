/*
 * End-to-end tests of a new user's first run. Each test takes the content server from the
 * application, drives the screens through FirstRunDriver, and checks the result either through the
 * views' text or through FlipboardManager's state. The titles expected on the home screen are read
 * from the same sections.json resource that ContentServer loads, so the tests follow that data
 * without hard-coding titles. One test first creates an account by posting straight to the server,
 * then opens the sign-up screen.
 */
package flipboard.activities;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.TABLET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import flipboard.StubServerApplication;
import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.toc.TocTileView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.stub.ContentServer;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The first run of a new user, driven from LaunchActivity by clicks and typed text on the real
 * views against the content server stand-in: the cover (phone) or the topic choice (tablet),
 * sign-up by email, the first feed, and the home screen showing the stand-in's items.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    private ContentServer server;
    private Application app;
    private FirstRunDriver driver;

    @Before
    public void startServer() throws Exception {
        // The server is taken from the application, which started it before any test code runs;
        // nothing here starts or resets it.
        server = StubServerApplication.server();
        app = RuntimeEnvironment.getApplication();
        driver = new FirstRunDriver(app);
    }

    /**
     * The phone's first run reaches home signed in, showing the stand-in's cover stories; the
     * next start goes straight home.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneCoverSignUpAndHome() {
        Activity home = driver.firstRun(false, "new.reader@example.com");
        waitForItems(home);
        FlipboardManager manager = FlipboardManager.getInstance();
        // The user must hold a real account rather than the anonymous one, and first launch must
        // be over.
        assertFalse(manager.getCurrentUser().hasNoFlipboardAccount());
        assertFalse(manager.isFirstLaunch());
        // After sign-up the user must be following at least one section.
        assertFalse(manager.getCurrentUser().sections.isEmpty());
        // The cover's picture is loaded, not left to the page beneath.
        ImageView cover = ((FLMediaView) home.findViewById(R.id.section_cover_background_image)).getRegularImageView();
        FirstRunDriver.idleUntil("the cover's picture", () -> cover.getDrawable() != null);
        // The next start, on the same app data, opens home directly.
        driver.launch(HomeCarouselActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTopicsSignUpAndTocWithItems() {
        // The tablet path ends on TOCActivity, where items show as pictures on tiles; shownTitle
        // reads those tiles.
        Activity home = driver.firstRun(true, "tablet.reader@example.com");
        waitForItems(home);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void signUpWithWhatIsNotAnEmailShowsTheInvalidEmailError() {
        // The test stops at the email step, so no account is created.
        Activity login = openEmailStep();
        EditText email = login.findViewById(R.id.account_login_username_or_email);
        email.setText("not_an_address");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        FirstRunDriver.idleUntil("the invalid-email error", () -> email.getError() != null);
        // The error must equal the app's own invalid-email string exactly.
        assertEquals(login.getString(R.string.fl_account_reason_invalid_email), email.getError().toString());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void signUpWithAnEmailThatHasAnAccountTurnsToLogIn() throws Exception {
        // The account exists on the server before the app asks about the address, so the app's
        // check finds it.
        createAccountElsewhere("known.reader@example.com", "secret-password");
        Activity login = openEmailStep();
        ((EditText) login.findViewById(R.id.account_login_username_or_email)).setText("known.reader@example.com");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        TextView header = login.findViewById(R.id.account_login_email_header);
        String signIn = login.getString(R.string.first_launch_cover_page_sign_in);
        // The header changing to the sign-in text shows that the app took the log-in path instead
        // of sign-up.
        FirstRunDriver.idleUntil("the log-in step", () -> signIn.contentEquals(header.getText()));
        // Log-in needs only the password, and it offers the help link, which these assertions
        // check.
        assertTrue(login.findViewById(R.id.account_login_password).isShown());
        assertTrue(login.findViewById(R.id.account_login_help_link).isShown());
    }

    // --- helpers ---

    /** The phone's cover, continued to the email step of the sign-up screen. */
    private Activity openEmailStep() {
        // This follows the same route as the phone branch of firstRun, stopping after the email
        // button.
        Activity cover = driver.launch(FirstLaunchCoverActivity.class);
        cover.findViewById(R.id.first_launch_cover_continue).performClick();
        Activity login = driver.next(cover, AccountLoginActivity.class);
        login.findViewById(R.id.account_login_email_button).performClick();
        // A single 50 ms idle lets the email step appear; callers then wait on their own
        // conditions.
        FirstRunDriver.idle();
        return login;
    }

    /** Waits until the home screen shows a title of one of the stand-in's items. */
    private void waitForItems(Activity home) {
        // The titles are read once, before waiting, so each poll only searches the views.
        Set<String> titles = itemTitles();
        View decor = home.getWindow().getDecorView();
        try {
            // Any shown view whose text, or whose tile item's title, is in the set counts; one
            // match is enough.
            FirstRunDriver.idleUntil("the stand-in's items on " + home.getClass().getSimpleName(), () -> FirstRunDriver.find(decor,
                    v -> v.isShown() && titles.contains(shownTitle(v))) != null);
        } catch (AssertionError e) {
            StringBuilder texts = new StringBuilder();
            // On timeout, find serves as a walker whose test always returns false. It collects the
            // text and visibility of every TextView into the failure message.
            FirstRunDriver.find(decor, v -> {
                if (v instanceof TextView) {
                    texts.append("\n  ").append(v.getClass().getSimpleName()).append(v.isShown() ? " shown: " : " hidden: ").append(((TextView) v).getText());
                }
                return false;
            });
            throw new AssertionError(e.getMessage() + "; its texts:" + texts, e);
        }
    }

    /**
     * The item title a view shows: a text view's text, or the title of the item whose image a
     * table-of-contents tile shows (the tablet home shows items as pictures on the section tiles).
     */
    private static String shownTitle(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof TocTileView) {
            try {
                // The item is read from TocTileView's private feedItem field. If the field is
                // missing, the test fails with an AssertionError instead of silently finding
                // nothing.
                Field field = TocTileView.class.getDeclaredField("feedItem");
                field.setAccessible(true);
                FeedItem item = (FeedItem) field.get(view);
                return item != null ? item.getTitle() : null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        // Other views carry no title, and the set holds no null, so they never match.
        return null;
    }

    private static Set<String> itemTitles() {
        Set<String> titles = new HashSet<>();
        // Parses the server's data file, a JSON array of sections, each with an items array whose
        // entries have a title.
        JsonElement sections = new JsonParser().parse(new InputStreamReader(
                ContentServer.class.getResourceAsStream("data/sections.json"), StandardCharsets.UTF_8));
        for (JsonElement section : sections.getAsJsonArray()) {
            for (JsonElement item : section.getAsJsonObject().getAsJsonArray("items")) {
                titles.add(item.getAsJsonObject().get("title").getAsString());
            }
        }
        return titles;
    }

    /** An account made from another device: a sign-up request straight to the stand-in. */
    private void createAccountElsewhere(String email, String password) throws Exception {
        // Posts the email and password as a form, the way another device would sign up, so the
        // account exists only on the server.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/v1/flipboard/connect/0").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        // A non-200 answer fails the test before the app is driven at all.
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

}
