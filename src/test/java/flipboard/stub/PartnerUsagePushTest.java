/*
 * Checks the app's entry points for other apps and push registration after a first run. A partner
 * client binds MessengerService, registers with message 1 and a reply Messenger, then sends
 * message 3 updates; every reply Bundle lands in replies on the main looper, where idleUntil polls
 * for it. Library items are then read back through FLFeedItemContentProvider and opened with
 * FeedLibrary. Push registration runs FlipboardGCMIntentService by hand and watches the account on
 * ContentServer. Partner sign-in broadcasts to SstreamBroadcastReceiver, with users and tokens
 * made by posting to the server over HTTP.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import flipboard.StubServerApplication;
import flipboard.activities.FirstRunDriver;
import flipboard.gcm.FlipboardGCMIntentService;
import flipboard.remoteservice.FLFeedItemContentProvider;
import flipboard.remoteservice.FeedLibrary;
import flipboard.remoteservice.MessengerService;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.sstream.SstreamBroadcastReceiver;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * After a new user's first run: other apps read a library category's items (MessengerService,
 * FLFeedItemContentProvider) and sign the app in with a token, and the device's push registration
 * id is registered with the stand-in and unregistered on sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class PartnerUsagePushTest {

    private ContentServer server;
    private Application app;
    /**
     * Filled by the reply handler in arrival order; each test gets a new instance and so an empty
     * list.
     */
    private final List<Bundle> replies = new ArrayList<>();

    @Before
    public void setUp() {
        server = StubServerApplication.server();
        app = RuntimeEnvironment.getApplication();
        // Granted at install on a device with GCM.
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.RECEIVE", "flipboard.app.permission.C2D_MESSAGE");
    }

    /**
     * Signs a new user in and returns the home screen that the first run ends on.
     */
    private Activity firstRun() {
        return new FirstRunDriver(app).firstRun(false, "partner.reader@example.com");
    }

    @Test
    public void aLibraryCategoryIsUpdatedThroughTheMessengerAndReadThroughTheProvider() throws Exception {
        Activity home = firstRun();
        Messenger service = bindMessenger();
        service.send(update("news", "TEXT"));
        FirstRunDriver.idleUntil("the messenger's answer", () -> !replies.isEmpty());
        // The Bundle's text becomes the failure message, so a false result shows the whole reply.
        assertTrue(String.valueOf(replies.get(0)), replies.get(0).getBoolean("result"));

        // Registers the provider under the authority the query URI uses.
        Robolectric.setupContentProvider(FLFeedItemContentProvider.class, "flipboard.remoteservice.feeds");
        // The selection arguments give category, language, country and content type, the same
        // values the update above asked for.
        try (Cursor cursor = app.getContentResolver().query(Uri.parse("content://flipboard.remoteservice.feeds/feeditems"),
                null, null, new String[] {"news", "en", "US", "TEXT"}, null)) {
            // Text rows are the fetched posts that have text; the section's first item is one.
            assertTrue(cursor.getCount() > 0);
            cursor.moveToFirst();
            // The first row must be the first item of the news section as the server lists it.
            assertEquals(server.sections.get("auth/topic/news").getAsJsonArray("items").get(0).getAsJsonObject().get("title").getAsString(),
                    cursor.getString(cursor.getColumnIndex("title")));
            // The partner app opens the item it listed.
            assertTrue(FeedLibrary.openLibraryItem(home, "news", "en_US", "TEXT", cursor.getString(cursor.getColumnIndex("_id"))));
            // Opening the item starts an activity whose sid extra names the section the item came
            // from.
            assertEquals("auth/topic/news", shadowOf(home).getNextStartedActivity().getStringExtra("sid"));
        }
        // The answered update sends no timeout after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(ConfigAccess.getConfigSetting().FeedFetchLibraryTimeoutInterval + 1));
        assertTrue(String.valueOf(replies), replies.stream().allMatch(reply -> reply.getBoolean("result")));
    }

    @Test
    public void anUnknownCategoryOrContentTypeIsAnsweredAsInvalid() throws Exception {
        firstRun();
        Messenger service = bindMessenger();
        service.send(update("no-such-category", "TEXT"));
        FirstRunDriver.idleUntil("the messenger's answer", () -> !replies.isEmpty());
        // An unknown category is answered with an INVALID_ARGUMENTS error message.
        assertEquals("INVALID_ARGUMENTS", replies.get(0).getString("errorMessage"));
        service.send(update("news", "NO_SUCH_TYPE"));
        // A one-element array lets the polling lambda hand the matching reply back out.
        Bundle[] answer = new Bundle[1];
        // The reply is picked by its responseKey, which joins category, country and content type,
        // so the earlier reply in the list is not taken for it.
        FirstRunDriver.idleUntil("the answer to an unknown content type", () -> (answer[0] = replies.stream()
                .filter(r -> "news_US_NO_SUCH_TYPE".equals(r.getString("responseKey"))).findFirst().orElse(null)) != null);
        assertEquals("INVALID_ARGUMENTS", answer[0].getString("errorMessage"));
    }

    @Test
    public void theDeviceIsRegisteredForPushesAfterSignUpAndUnregisteredOnSignOut() {
        firstRun();
        // The account is found by the signed-in user's uid and kept, so the polls below watch its
        // registration id change.
        ContentServer.Account account = server.findAccount(FlipboardManager.getInstance().getCurrentUser().uid);
        runGcmService();
        FirstRunDriver.idleUntil("the registration id on the stand-in", () -> account.pushRegistrationId != null);
        // Signing out must clear the registration id on the account again.
        FlipboardManager.getInstance().logout(null);
        FirstRunDriver.idleUntil("the registration id to be dropped", () -> account.pushRegistrationId == null);
    }

    @Test
    public void aPartnerAppsTokenSignsTheAppInFromTheBackgroundWithTheCategoriesChosenThere() throws Exception {
        // The partner's user is created and signed in on the server directly, with no first run in
        // the app.
        String uid = post("/v1/flipboard/connect/0", "email=partner.user@example.com&password=partner-password").get("userid").getAsString();
        String token = post("/v1/users/getApiToken/" + uid, "client_id=com.example.partner").get("access_token").getAsString();
        // The token and the chosen categories arrive only by broadcast, while no screen of the app
        // has been started.
        app.sendBroadcast(partnerIntent().putExtra("oauth_token", token).putExtra("sync_categories", true)
                .putStringArrayListExtra("news_stream_categories", new ArrayList<>(Arrays.asList("Sports", "Food"))));
        User user = FlipboardManager.getInstance().getCurrentUser();
        // Each category name is expected as a section id under auth/topic/ in lower case.
        FirstRunDriver.idleUntil("the partner's categories", () -> user.findSection("auth/topic/food") != null);
        // The app's stored uid must become the partner user's.
        assertEquals(uid, FlipboardManager.getPreferences().getString("uid", null));
        assertTrue(user.findSection("auth/topic/sports") != null);
    }

    @Test
    public void anotherUserFromAPartnerAppHasTheAppFetchATokenForItsOwnUser() {
        firstRun();
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        // The broadcast names a different uid than the app's signed-in user, and the app is
        // expected to fetch a token for its own user.
        app.sendBroadcast(partnerIntent().putExtra("uid", "4242").putExtra("tuuid", "partner-tuuid"));
        FirstRunDriver.idleUntil("the app's API token", () -> FlipboardManager.getInstance().accessToken != null);
        // The server's token table maps the new token to the app's own uid, not to the broadcast
        // one.
        assertEquals(uid, server.stored.apiTokens.getAsJsonObject(FlipboardManager.getInstance().accessToken).get("userid").getAsString());
    }

    // --- helpers ---

    private Intent partnerIntent() {
        // An explicit component sends the broadcast to SstreamBroadcastReceiver only.
        return new Intent().setClassName(app, SstreamBroadcastReceiver.class.getName());
    }

    private JsonObject post(String path, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        // Enabling output makes HttpURLConnection send a POST with the form as its body.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            // Scanner with the \A delimiter reads the whole body as one token; an empty body
            // throws NoSuchElementException.
            return new JsonParser().parse(new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Runs the GCM intent service for the intent the GCM receiver passed on, as the system would. */
    private void runGcmService() {
        Intent[] started = new Intent[1];
        // Each poll takes the next started service off the queue, so starts for other services are
        // skipped until the GCM service turns up.
        FirstRunDriver.idleUntil("the GCM service started", () -> (started[0] = shadowOf(app).getNextStartedService()) != null
                && started[0].getComponent().getClassName().equals(FlipboardGCMIntentService.class.getName()));
        Robolectric.buildIntentService(FlipboardGCMIntentService.class, started[0]).create().startCommand(0, 1);
    }

    /** A partner app's client bound to the MessengerService and registered with it. */
    private Messenger bindMessenger() throws Exception {
        MessengerService service = Robolectric.setupService(MessengerService.class);
        Messenger messenger = new Messenger(service.onBind(new Intent()));
        // Message 1 registers the client, with the reply Messenger and the package and library
        // version in its data.
        Message register = Message.obtain(null, 1);
        register.replyTo = client();
        Bundle data = new Bundle();
        data.putString("AppPackageName", "com.example.partner");
        data.putString("LibraryVersion", "1");
        register.setData(data);
        messenger.send(register);
        // Idling lets the service handle the registration before any update is sent.
        FirstRunDriver.idle();
        return messenger;
    }

    private Messenger client() {
        // The handler runs on the main looper, so replies arrive only when that looper is idled,
        // as idleUntil does.
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                replies.add(msg.getData());
            }
        });
    }

    private static Message update(String category, String type) {
        // Message 3 asks for a category's items, naming category, content type, language and
        // country with a token.
        Message message = Message.obtain(null, 3);
        Bundle data = new Bundle();
        data.putString("token", "partner-token");
        data.putString("categoryId", category);
        data.putString("contentType", type);
        data.putString("language", "en");
        data.putString("country", "US");
        message.setData(data);
        return message;
    }
}
