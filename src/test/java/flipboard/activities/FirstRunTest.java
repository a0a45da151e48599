package flipboard.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import flipboard.app.R;
import flipboard.gui.board.HomeCarouselActivity;
import flipboard.gui.firstrun.FirstRunView;
import flipboard.gui.toc.TocTileView;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.model.FirstRunSection;
import flipboard.stub.ContentServer;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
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

    private static final String PHONE = "w411dp-h731dp-port-xhdpi";
    private static final String TABLET = "sw800dp-w1280dp-h800dp-land-xhdpi";
    private static final long TIMEOUT_MS = 15000;

    private ContentServer server;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = ContentServer.start(null);
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE).edit()
                .putString("server_baseurl", server.baseUrl())
                .putString("adserver_baseurl", server.baseUrl())
                .commit();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * The phone's first run reaches home signed in, showing the stand-in's cover stories; the
     * next start goes straight home.
     */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneCoverSignUpAndHome() {
        Activity cover = launch(FirstLaunchCoverActivity.class);
        cover.findViewById(R.id.first_launch_cover_continue).performClick();
        Activity login = next(cover, AccountLoginActivity.class);
        signUp(login, "new.reader@example.com");
        Activity home = returnResult(login, cover, HomeCarouselActivity.class);
        waitForItems(home);
        FlipboardManager manager = FlipboardManager.getInstance();
        assertFalse(manager.getCurrentUser().hasNoFlipboardAccount());
        assertFalse(manager.isFirstLaunch());
        assertFalse(manager.getCurrentUser().sections.isEmpty());
        // The next start, on the same app data, opens home directly.
        launch(HomeCarouselActivity.class);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void tabletTopicsSignUpAndTocWithItems() {
        Activity picker = launch(FirstLaunchCategoryPickerActivity.class);
        View tile = find(picker.getWindow().getDecorView(), v -> v.getTag() instanceof FirstRunSection);
        tile.performClick();
        ((FirstRunView) find(picker.getWindow().getDecorView(), v -> v instanceof FirstRunView)).continueButton.performClick();
        Activity login = next(picker, AccountLoginActivity.class);
        signUp(login, "tablet.reader@example.com");
        Activity home = returnResult(login, picker, TOCActivity.class);
        waitForItems(home);
    }

    @Test
    @Config(qualifiers = PHONE)
    public void signUpWithWhatIsNotAnEmailShowsTheInvalidEmailError() {
        Activity login = openEmailStep();
        EditText email = login.findViewById(R.id.account_login_username_or_email);
        email.setText("not_an_address");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        idleUntil("the invalid-email error", () -> email.getError() != null);
        assertEquals(login.getString(R.string.fl_account_reason_invalid_email), email.getError().toString());
    }

    @Test
    @Config(qualifiers = PHONE)
    public void signUpWithAnEmailThatHasAnAccountTurnsToLogIn() throws Exception {
        createAccountElsewhere("known.reader@example.com", "secret-password");
        Activity login = openEmailStep();
        ((EditText) login.findViewById(R.id.account_login_username_or_email)).setText("known.reader@example.com");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        TextView header = login.findViewById(R.id.account_login_email_header);
        String signIn = login.getString(R.string.first_launch_cover_page_sign_in);
        idleUntil("the log-in step", () -> signIn.contentEquals(header.getText()));
        assertTrue(login.findViewById(R.id.account_login_password).isShown());
        assertTrue(login.findViewById(R.id.account_login_help_link).isShown());
    }

    // --- the driver ---

    /** The phone's cover, continued to the email step of the sign-up screen. */
    private Activity openEmailStep() {
        Activity cover = launch(FirstLaunchCoverActivity.class);
        cover.findViewById(R.id.first_launch_cover_continue).performClick();
        Activity login = next(cover, AccountLoginActivity.class);
        login.findViewById(R.id.account_login_email_button).performClick();
        idle();
        return login;
    }

    /** Starts LaunchActivity as the launcher does and follows it to the first-launch screen. */
    private <T extends Activity> Activity launch(Class<T> expected) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class, intent).setup().get();
        return next(launcher, expected);
    }

    /** Signs up on the email path: address, password, then name and username. */
    private void signUp(Activity login, String address) {
        login.findViewById(R.id.account_login_email_button).performClick();
        EditText email = login.findViewById(R.id.account_login_username_or_email);
        EditText password = login.findViewById(R.id.account_login_password);
        email.setText(address);
        login.findViewById(R.id.account_login_email_next_button).performClick();
        idleUntil("the password step", password::isShown);
        password.setText("first-run-password");
        login.findViewById(R.id.account_login_email_next_button).performClick();
        View name = login.findViewById(R.id.account_login_full_name);
        idleUntil("the details step", name::isShown);
        ((EditText) name).setText("First Reader");
        ((EditText) login.findViewById(R.id.account_login_username)).setText(address.substring(0, address.indexOf('@')).replace('.', '_'));
        View details = login.findViewById(R.id.account_login_details_next_button);
        idleUntil("the details to be accepted", details::isEnabled);
        details.performClick();
        idleUntil("the sign-up screen to finish", login::isFinishing);
    }

    /** Hands the finished screen's result to the one that started it and follows what that starts. */
    private <T extends Activity> Activity returnResult(Activity finished, Activity caller, Class<T> expected) {
        Intent started = shadowOf(caller).peekNextStartedActivityForResult() != null
                ? shadowOf(caller).getNextStartedActivityForResult().intent : finished.getIntent();
        shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        return next(caller, expected);
    }

    /**
     * Waits for the screen to start another activity, starts each one it leads through (the
     * launch router) and returns the first of the expected class.
     */
    private <T extends Activity> Activity next(Activity from, Class<T> expected) {
        Activity current = from;
        for (int hops = 0; hops < 3; hops++) {
            Activity source = current;
            Intent[] next = new Intent[1];
            idleUntil("a screen after " + source.getClass().getSimpleName(), () -> {
                next[0] = shadowOf(source).getNextStartedActivity();
                if (next[0] == null) {
                    next[0] = shadowOf(app).getNextStartedActivity();
                }
                return next[0] != null;
            });
            String name = next[0].getComponent().getClassName();
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
                current = Robolectric.buildActivity(type, next[0]).setup().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            if (expected.isInstance(current)) {
                return current;
            }
        }
        throw new AssertionError("never reached " + expected.getSimpleName() + ", last " + current);
    }

    /** Waits until the home screen shows a title of one of the stand-in's items. */
    private void waitForItems(Activity home) {
        Set<String> titles = itemTitles();
        View decor = home.getWindow().getDecorView();
        try {
            idleUntil("the stand-in's items on " + home.getClass().getSimpleName(), () -> find(decor,
                    v -> v.isShown() && titles.contains(shownTitle(v))) != null);
        } catch (AssertionError e) {
            StringBuilder texts = new StringBuilder();
            find(decor, v -> {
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
                Field field = TocTileView.class.getDeclaredField("feedItem");
                field.setAccessible(true);
                FeedItem item = (FeedItem) field.get(view);
                return item != null ? item.getTitle() : null;
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    private static Set<String> itemTitles() {
        Set<String> titles = new HashSet<>();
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
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "/v1/flipboard/connect/0").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    private interface ViewTest {
        boolean matches(View view);
    }

    private static View find(View root, ViewTest test) {
        if (test.matches(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Runs the main looper (its clock too) while the app's background threads talk to the stand-in. */
    private static void idleUntil(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
