/*
 * Robolectric tests that sign a new phone user up before each test, then drive the app's real
 * screens: the accounts list, read later, share and compose, and web-login authorization. Each
 * check reads what the ContentServer recorded, either through account(), the server-side record of
 * the current user's uid, or through server.stored. Every flow has the same rhythm. A tap or click
 * starts the next screen, driver.next picks up the activity that was started, and idleUntil polls
 * until asynchronous work lands. openPreference, tapService and linkThroughWebPage share these
 * steps, and submitLoginPage plays the browser over real HTTP.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import flipboard.StubServerApplication;
import flipboard.activities.ChooseAccountActivity;
import flipboard.activities.ComposeActivity;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.ReadLaterActivity;
import flipboard.activities.ServiceListActivity;
import flipboard.activities.ServiceLoginActivity;
import flipboard.activities.SettingsActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.service.User;
import flipboard.util.SocialActions;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Linked services, read later, compose and web-login authorization, driven on the real views of a
 * signed-up phone user against the content server stand-in (in its package, to read what it kept).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class ServicesTest {

    /**
     * The in-process server the app talks to; tests read its accounts and its stored lists
     * directly.
     */
    private ContentServer server;
    private Application app;
    private FirstRunDriver driver;
    /**
     * The screen first run ends on; openPreference starts every trip to settings from its settings
     * button.
     */
    private Activity home;

    @Before
    public void signUp() {
        server = StubServerApplication.server();
        app = RuntimeEnvironment.getApplication();
        driver = new FirstRunDriver(app);
        // Each test gets a fresh address, so its server-side account starts with no services,
        // posts or saved items.
        home = driver.firstRun(false, "linked.reader@example.com");
    }

    /** J17: "Your accounts" lists Town Square; it is linked through its web page, then signed out. */
    @Test
    public void aServiceIsLinkedThroughItsWebPageAndRemoved() throws Exception {
        Activity accounts = openPreference("pref_accounts", GenericFragmentActivity.class);
        // Takes the first ListView under the window's decor view, because the test looks the list
        // up by type and not by id.
        ListView list = (ListView) find(accounts.getWindow().getDecorView(), v -> v instanceof ListView);
        linkThroughWebPage(accounts, list);
        User user = FlipboardManager.getInstance().getCurrentUser();
        // The local User already holds the account; the list row is polled separately because its
        // adapter refreshes later.
        assertEquals("square_reader", user.getAccountForService("townsquare").getScreenName());
        // Once the service is linked, the row's ConfigService carries the screen name in
        // description.
        idleUntil("the linked account in the list", () -> "square_reader".equals(row(list, "townsquare").description));

        // Tapping the now-linked service opens its list screen, where an unlinked one opens
        // ServiceLoginActivity.
        tapService(list, "townsquare");
        FragmentActivity lists = (FragmentActivity) driver.next(accounts, ServiceListActivity.class);
        // The toolbar belongs to the view of the fragment tagged SERVICE_LIST, not to the
        // activity, so it is looked up there.
        FLToolbar toolbar = lists.getSupportFragmentManager().findFragmentByTag("SERVICE_LIST").getView().findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.menu_sign_out, 0);
        // Lets the sign_out dialog fragment be added before it is looked up by its tag.
        FirstRunDriver.idle();
        DialogFragment confirm = (DialogFragment) lists.getSupportFragmentManager().findFragmentByTag("sign_out");
        ((MaterialDialog) confirm.getDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Waits on the server-side removal first; the next line then checks that the local user
        // dropped the account too.
        idleUntil("the service to be removed", () -> account().services.size() == 0);
        assertEquals(null, user.getAccountForService("townsquare"));
    }

    /** J17 read later: the native sign-in (xauth) links Saved Reads, and an item is saved to it. */
    @Test
    public void aReadLaterServiceSignsInNativelyAndSavesAnItem() {
        ReadLaterActivity readLater = (ReadLaterActivity) openPreference("pref_read_later", ReadLaterActivity.class);
        ListView list = readLater.findViewById(R.id.settings_listview);
        // Clicks position 0 without reading it; the assertion on getReadLaterService().id later
        // confirms that it was savedreads.
        list.performItemClick(null, 0, 0);
        Activity login = driver.next(readLater, ServiceLoginActivity.class);
        ((EditText) login.findViewById(R.id.username)).setText("later_reader");
        ((EditText) login.findViewById(R.id.password)).setText("later-password");
        login.findViewById(R.id.login_button).performClick();
        // The login screen finishing is the signal that the native sign-in completed.
        idleUntil("the sign-in", login::isFinishing);
        JsonObject linked = account().readLaterServices.get(0).getAsJsonObject();
        assertEquals("later_reader", linked.get("screenname").getAsString());
        assertEquals("savedreads", FlipboardManager.getInstance().getCurrentUser().getReadLaterService().id);
        FeedItem item = new FeedItem();
        item.setSourceURL("https://example.com/long-read");
        // The item carries only a source URL; readLater serves as the context for the save.
        SocialActions.saveToReadLater(item, readLater);
        // The save is asynchronous, so the test waits for exactly one entry in the account's saved
        // list.
        idleUntil("the saved item", () -> account().saved.size() == 1);
    }

    /** J18: shared text without a link opens compose; a link is shortened and the post sent. */
    @Test
    public void aStatusWithALinkIsShortenedAndPosted() {
        // Plain text with no link, which sends the share on to compose.
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Morning thoughts");
        Activity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        ComposeActivity compose = (ComposeActivity) driver.next(shareActivity, ComposeActivity.class);
        EditText post = compose.findViewById(R.id.compose_post);
        // Appends a long link after the shared text so the shorten action has something to
        // replace.
        post.append(" https://example.com/a/very/long/article/address");
        shadowOf(compose).clickMenuItem(R.id.compose_shorten_links);
        // The shortened form is recognised by the /s/ path segment the server hands back.
        idleUntil("the shortened link", () -> post.getText().toString().contains("/s/"));
        compose.findViewById(R.id.compose_send).performClick();
        idleUntil("the post", () -> account().posts.size() == 1);
        JsonObject sent = account().posts.get(0).getAsJsonObject();
        assertEquals("flipboard", sent.get("service").getAsString());
        // The message sent is the text as it stands after shortening, so the long address no
        // longer appears in it.
        assertEquals(post.getText().toString(), sent.get("message").getAsString());
        // The server kept the original long address as the first entry it shortened.
        assertEquals("https://example.com/a/very/long/article/address", server.stored.shortLinks.get(0));
    }

    /**
     * J18: posting to a service that was unlinked elsewhere answers relogin, which opens its login
     * again; the user then chooses the other account in the chooser and posts there.
     */
    @Test
    public void aPostToAServiceUnlinkedElsewhereAsksToLogInAgainThenGoesToTheChosenAccount() throws Exception {
        Activity accounts = openPreference("pref_accounts", GenericFragmentActivity.class);
        // Links Town Square first, so it becomes the service compose posts to.
        linkThroughWebPage(accounts, (ListView) find(accounts.getWindow().getDecorView(), v -> v instanceof ListView));
        // Removes the link on the server side only, under the server's monitor, so the app still
        // believes the link exists.
        synchronized (server) {
            account().services.remove(0); // unlinked from another device
        }
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Hello square");
        Activity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        Activity compose = driver.next(shareActivity, ComposeActivity.class);
        // The post goes to Town Square, the server answers relogin, and ServiceLoginActivity opens
        // for that service.
        compose.findViewById(R.id.compose_send).performClick();
        Activity login = driver.next(compose, ServiceLoginActivity.class);
        assertEquals("townsquare", login.getIntent().getStringExtra("service"));
        assertEquals(0, account().posts.size());

        // The change-service item starts ChooseAccountActivity for a result; the test builds that
        // screen itself from the captured intent.
        shadowOf(compose).clickMenuItem(R.id.compose_change_service);
        Intent choose = shadowOf(compose).getNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(ChooseAccountActivity.class, choose).setup().get();
        ListView list = chooser.findViewById(R.id.listview);
        // Builds each row's view and clicks every row whose lower text reads News Reader.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView service = row.findViewById(R.id.bottomtext);
            if (service != null && "News Reader".contentEquals(service.getText())) {
                list.performItemClick(row, i, i);
            }
        }
        chooser.finish(); // back, as on a device (here the chooser is a task root, which back would only move)
        // Hands the chooser's result code and intent back to compose against the same request
        // intent, as the return from the chooser would.
        shadowOf(compose).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        compose.findViewById(R.id.compose_send).performClick();
        idleUntil("the post", () -> account().posts.size() == 1);
        // The News Reader account posts under the service id flipboard.
        assertEquals("flipboard", account().posts.get(0).getAsJsonObject().get("service").getAsString());
    }

    /** J29: a flipboard://authorize link's token is authorized and the answer shown; a second use is refused. */
    @Test
    public void aWebLoginLinkIsAuthorizedOnce() {
        // Opens the same token twice. The first pass expects the success title, and the second
        // expects the failed title because the token is already used.
        for (String title : new String[]{app.getString(R.string.scan_code_success_message), app.getString(R.string.scan_code_failed_title)}) {
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("flipboard://authorize?token=web-123"));
            // FlipboardUrlHandler takes the VIEW intent and opens a GenericFragmentActivity that
            // shows the answer.
            Activity handler = Robolectric.buildActivity(FlipboardUrlHandler.class, link).setup().get();
            driver.next(handler, GenericFragmentActivity.class);
            assertDialog(title);
        }
        // The server maps the token to the uid of the account that authorized it.
        assertEquals(account().uid, server.stored.authorizedTokens.get("web-123"));
    }

    /** J29 from settings: the scanner (played here) hands its result to the authorize screen. */
    @Test
    public void aScannedTokenIsAuthorizedFromSettings() {
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        // Registers an activity for the zxing SCAN intent, so the package manager resolves it as
        // an installed scanner.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanner);
        Activity authorize = openPreference("pref_authorize_web_login", GenericFragmentActivity.class);
        authorize.findViewById(R.id.flipboard_authenticator_scan_qr_code).performClick();
        // Captures the intent started for a result instead of running any scanner.
        Intent scan = shadowOf(authorize).getNextStartedActivityForResult().intent;
        shadowOf(authorize).receiveResult(scan, Activity.RESULT_OK, new Intent()
                .putExtra("SCAN_RESULT", "flipboard://authorize?token=scan-456").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertDialog(app.getString(R.string.scan_code_success_message));
        assertEquals(account().uid, server.stored.authorizedTokens.get("scan-456"));
    }

    // --- helpers ---

    /** Taps Town Square in the accounts list and signs in on its web page as square_reader. */
    private void linkThroughWebPage(Activity accounts, ListView list) throws Exception {
        // Town Square is not linked yet, so the tap opens ServiceLoginActivity with a web view.
        tapService(list, "townsquare");
        Activity login = driver.next(accounts, ServiceLoginActivity.class);
        WebView web = login.findViewById(R.id.web_view);
        // The web view's last loaded URL is the server's login page, which is fetched and
        // submitted outside the web view.
        String answer = submitLoginPage(shadowOf(web).getLastLoadedUrl(), "square_reader", "square-password");
        // Hands the redirect target to the WebViewClient as a navigating browser would; that is
        // how the login screen learns the outcome.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer);
        idleUntil("the login to finish", login::isFinishing);
    }

    private ContentServer.Account account() {
        // Looks the account up by the uid of the user signed in now.
        return server.findAccount(FlipboardManager.getInstance().getCurrentUser().uid);
    }

    /** Home's settings button, then a tap on the preference's row; returns the screen it opens. */
    private Activity openPreference(String key, Class<? extends Activity> expected) {
        home.findViewById(R.id.home_carousel_header_profile_settings).performClick();
        Activity settings = driver.next(home, SettingsActivity.class);
        // Single-element arrays because the polling lambda may only capture effectively final
        // locals, yet it must hand back the list and position.
        int[] position = {-1};
        ListView[] list = new ListView[1];
        // Polls because the settings list fills later; the loop keeps the last row whose
        // Preference key matches, and -1 means not found yet.
        idleUntil("the preference " + key, () -> {
            list[0] = (ListView) find(settings.getWindow().getDecorView(), v -> v instanceof ListView);
            for (int i = 0; list[0] != null && i < list[0].getAdapter().getCount(); i++) {
                Object item = list[0].getAdapter().getItem(i);
                if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                    position[0] = i;
                }
            }
            return position[0] >= 0;
        });
        ListAdapter adapter = list[0].getAdapter();
        // Clicks with a freshly built row view, the position and the adapter's item id, as a real
        // tap on that row would.
        list[0].performItemClick(adapter.getView(position[0], null, list[0]), position[0], adapter.getItemId(position[0]));
        return driver.next(settings, expected);
    }

    /**
     * Linear search of the adapter for the ConfigService with that id; returns null when none is
     * present.
     */
    private static ConfigService row(ListView list, String service) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof ConfigService && service.equals(((ConfigService) item).id)) {
                return (ConfigService) item;
            }
        }
        return null;
    }

    private static void tapService(ListView list, String service) {
        // Waits for the row to appear, then clicks the position holding that same ConfigService
        // instance, compared by identity.
        idleUntil(service + " in the list", () -> row(list, service) != null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == row(list, service)) {
                list.performItemClick(null, i, 0);
                return;
            }
        }
    }

    /** Plays the browser: fills in the login page's form and returns where its answer redirects. */
    private static String submitLoginPage(String pageUrl, String username, String password) throws Exception {
        String page;
        try (InputStream in = new URL(pageUrl).openStream()) {
            page = new String(ContentServer.readAll(in), StandardCharsets.UTF_8);
        }
        // Reads the form's action and its hidden loginService value from the page HTML.
        Matcher action = Pattern.compile("action=\"([^\"]+)\"").matcher(page);
        Matcher service = Pattern.compile("name=\"loginService\" value=\"([^\"]+)\"").matcher(page);
        // Passes the page as the message, so a failing match shows what was served.
        assertTrue(page, action.find() && service.find());
        // A relative action resolves against the page's URL.
        HttpURLConnection connection = (HttpURLConnection) new URL(new URL(pageUrl), action.group(1)).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read instead of
        // being fetched.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("loginService=" + service.group(1) + "&username=" + URLEncoder.encode(username, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // A successful login answers 302; its Location is the callback that linkThroughWebPage
        // feeds to the web view.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private static void assertDialog(String title) {
        // getText returns a CharSequence, so contentEquals compares it with the expected title.
        idleUntil("a dialog titled " + title, () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && title.contentEquals(((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText()));
    }
}
