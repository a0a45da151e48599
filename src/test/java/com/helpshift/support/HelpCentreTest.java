/*
 * Drives the help-centre screens as real Robolectric activities in the phone configuration, after
 * a new user is signed up before each test. One test goes from the settings list's Help row into
 * SupportActivity, filters the FAQs and opens an answer. Another opens Contact support from the
 * account help page, sends two messages and a picked gallery image, and checks what the help desk
 * server recorded. A third passes push intents to HelpshiftHelper. Each wait goes through
 * idleUntil with a condition, so the SDK's asynchronous work is awaited rather than assumed done.
 */
package com.helpshift.support;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.preference.Preference;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.helpshift.R;
import flipboard.StubServerApplication;
import flipboard.activities.DetailActivity;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.SettingsActivity;
import flipboard.service.ConfigAccess;
import flipboard.stub.HelpDeskServer;
import flipboard.util.FlipboardUtils;
import flipboard.util.HelpshiftHelper;
import java.io.File;
import java.awt.image.BufferedImage;
import javax.imageio.ImageIO;
import java.nio.file.Files;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * Help and support through the help-centre SDK against the help desk's stand-in: settings' Help
 * shows the FAQ sections, a search finds a FAQ that opens; the detail view's contact support sends
 * a message into a conversation; a help-desk push is handled by the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class HelpCentreTest {

    private FirstRunDriver driver;
    private HelpDeskServer helpDesk;
    private Activity home;

    /**
     * Runs before each test, so every test gets a new driver and a newly signed-up home; the false
     * argument goes with the PHONE qualifier, as PeopleTest passes true under TABLET.
     */
    @Before
    public void signUp() {
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
        // Taken before sign-up so the contact test can later read the issues this server recorded
        // from the app's calls.
        helpDesk = StubServerApplication.helpDesk();
        home = driver.firstRun(false, "help.reader@example.com");
    }

    /**
     * Waits for a shown TextView whose whole text equals the argument, then finds it again with
     * the same predicate, because the waiting lambda only yields a boolean; "Your account" would
     * not match "Your account settings".
     */
    private static View text(Activity activity, String text) {
        idleUntil("\"" + text + "\" on screen", () -> find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null);
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Settings (opened as the toolbar's settings item opens it), Help: the FAQs, a search, a FAQ. */
    @Test
    public void settingsHelpShowsFaqsAndSearchFindsOne() {
        // Builds SettingsActivity straight from an intent that names home as the context, instead
        // of tapping a toolbar item.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(home, SettingsActivity.class)).setup().get();
        ListView list = (ListView) find(settings.getWindow().getDecorView(), v -> v instanceof ListView);
        // The adapter is filled later, so the scan below waits until it exists and has at least
        // one row.
        idleUntil("the settings list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int help = 0;
        // Linear scan by preference key; if no row has "pref_help", getItem runs past the end and
        // the test fails there, and a row that is not a Preference fails the cast.
        while (!"pref_help".equals(((Preference) list.getAdapter().getItem(help)).getKey())) {
            help++;
        }
        // Clicks with the row view the adapter builds, and passes the position as both position
        // and id.
        list.performItemClick(list.getAdapter().getView(help, null, list), help, help);
        Activity support = driver.next(settings, SupportActivity.class);
        text(support, "Your account");
        text(support, "Notifications");

        ((SearchView) support.findViewById(R.id.hs__search_view)).setQuery("password", false);
        text(support, "How do I change my password?").performClick();
        idleUntil("the question's answer", () -> find(support.getWindow().getDecorView(), v -> v.getId() == R.id.hs__question_body
                && v.isShown() && ((TextView) v).getText().toString().startsWith("Open Settings, then Account")) != null);
        // Each session start retries the failed calls on a thread that ends once they are sent.
        idleUntil("the retry threads to end", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("RetryFailedApisThread")));
    }

    /**
     * The account help page's Contact support: a message goes to the help desk and shows, a reply
     * follows it, and a screenshot picked in the gallery goes to the conversation.
     */
    @Test
    public void detailContactSupportSendsMessage() throws Exception {
        // Opens the account help page whose URL comes from the config settings, as the app opens
        // details for a result.
        FlipboardUtils.openDetailForResult(home, ConfigAccess.getConfigSetting().AccountHelpURLString);
        Activity detail = driver.next(home, DetailActivity.class);
        // The button label comes from the app's own resources, not the SDK's R.
        text(detail, detail.getString(flipboard.app.R.string.contact_support_button)).performClick();
        // A one-element array lets the lambda keep the intent it reads; getNextStartedActivity
        // consumes it, so the wait ends at the first non-null intent.
        Intent[] open = new Intent[1];
        idleUntil("the conversation to open", () -> (open[0] = shadowOf(detail).getNextStartedActivity()) != null);
        // The controller is kept so that the screen can be paused and resumed around the gallery
        // result below.
        ActivityController<SupportActivity> controller = Robolectric.buildActivity(SupportActivity.class, open[0]).setup();
        Activity chat = controller.get();
        idleUntil("the conversation screen", () -> chat.findViewById(R.id.hs__message_text) != null);
        ((EditText) chat.findViewById(R.id.hs__message_text)).setText("The app forgets my magazines");
        chat.findViewById(R.id.hs__send_button).performClick();
        idleUntil("the message on the help desk", () -> !helpDesk.issues().isEmpty());
        TextView messages = chat.findViewById(R.id.hs__conversation_messages);
        idleUntil("the message in the conversation", () -> messages.getText().toString().contains("The app forgets my magazines"));
        // The first issue holds exactly one text so far, and its meta records "detail" as the
        // place the conversation was opened from.
        assertEquals(Arrays.asList("The app forgets my magazines"), helpDesk.issues().get(0).texts());
        assertEquals("detail", helpDesk.issues().get(0).json.getAsJsonObject("meta").get("nav_from").getAsString());

        ((EditText) chat.findViewById(R.id.hs__message_text)).setText("Still happening");
        // The second message joins the same first issue, so its texts become the two messages in
        // sending order.
        chat.findViewById(R.id.hs__send_button).performClick();
        idleUntil("the reply in the conversation", () -> messages.getText().toString().contains("Still happening"));
        assertEquals(Arrays.asList("The app forgets my magazines", "Still happening"), helpDesk.issues().get(0).texts());

        // Registers an activity for the image pick intent, so the package manager resolves it when
        // the attach button is tapped.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        ResolveInfo gallery = new ResolveInfo();
        gallery.activityInfo = new ActivityInfo();
        gallery.activityInfo.packageName = "gallery";
        gallery.activityInfo.name = "gallery.Pick";
        shadowOf(chat.getPackageManager()).addResolveInfoForIntent(pick, gallery);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        chat.findViewById(R.id.hs__attach_button).performClick();
        // The attach tap's pick request, whose intent is used to send back the result.
        ShadowActivity.IntentForResult picker = shadowOf(chat).getNextStartedActivityForResult();
        // A 4 by 3 RGB image written as PNG into the cache dir, whose bytes the help desk must
        // later hold unchanged.
        File png = new File(chat.getCacheDir(), "shot.png");
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        // Pausing, delivering the result, then resuming follows the lifecycle of coming back from
        // another app.
        controller.pause();
        shadowOf(chat).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        controller.resume();
        idleUntil("the screenshot in the conversation", () -> messages.getText().toString().contains(chat.getString(R.string.hs__screenshot_sent)));
        assertArrayEquals(Files.readAllBytes(png.toPath()), helpDesk.issues().get(0).screenshots.get(0));
    }

    /** A push of the help desk goes to the SDK, which shows its text as a notification. */
    @Test
    public void helpDeskPushIsHandledBySdk() {
        Context app = RuntimeEnvironment.getApplication();
        // The extras the SDK reads: "origin" marks the push as the help desk's, "alert" is the
        // text expected in the notification.
        Intent push = new Intent().putExtra("origin", "helpshift").putExtra("alert", "Support answered you").putExtra("issue_id", "7");
        assertTrue(HelpshiftHelper.handlePushMessage(app, push));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted after handlePushMessage returns, hence the wait.
        idleUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Support answered you", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        // A push with another origin is not handled, so the call returns false.
        assertTrue(!HelpshiftHelper.handlePushMessage(app, new Intent().putExtra("origin", "flipboard")));
    }
}
