package com.helpshift.support;

import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Help and support through the help-centre SDK against the help desk's stand-in: settings' Help
 * shows the FAQ sections, a search finds a FAQ that opens; the detail view's contact support sends
 * a message into a conversation; a help-desk push is handled by the SDK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class HelpCentreTest {

    private FirstRunDriver driver;
    private HelpDeskServer helpDesk;
    private Activity home;

    @Before
    public void signUp() {
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
        helpDesk = StubServerApplication.helpDesk();
        home = driver.firstRun(false, "help.reader@example.com");
    }

    private static View text(Activity activity, String text) {
        idleUntil("\"" + text + "\" on screen", () -> find(activity.getWindow().getDecorView(),
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())) != null);
        return find(activity.getWindow().getDecorView(), v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** Settings (opened as the toolbar's settings item opens it), Help: the FAQs, a search, a FAQ. */
    @Test
    public void settingsHelpShowsFaqsAndSearchFindsOne() {
        Activity settings = org.robolectric.Robolectric.buildActivity(SettingsActivity.class, new Intent(home, SettingsActivity.class)).setup().get();
        ListView list = (ListView) find(settings.getWindow().getDecorView(), v -> v instanceof ListView);
        idleUntil("the settings list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int help = 0;
        while (!"pref_help".equals(((Preference) list.getAdapter().getItem(help)).getKey())) {
            help++;
        }
        list.performItemClick(list.getAdapter().getView(help, null, list), help, help);
        Activity support = driver.next(settings, SupportActivity.class);
        text(support, "Your account");
        text(support, "Notifications");

        ((SearchView) support.findViewById(R.id.hs__search_view)).setQuery("password", false);
        text(support, "How do I change my password?").performClick();
        idleUntil("the question's answer", () -> find(support.getWindow().getDecorView(), v -> v.getId() == R.id.hs__question_body
                && v.isShown() && ((TextView) v).getText().toString().startsWith("Open Settings, then Account")) != null);
    }

    /** The account help page's Contact support: a message goes to the help desk and shows. */
    @Test
    public void detailContactSupportSendsMessage() {
        FlipboardUtils.openDetailForResult(home, ConfigAccess.getConfigSetting().AccountHelpURLString);
        Activity detail = driver.next(home, DetailActivity.class);
        text(detail, detail.getString(flipboard.app.R.string.contact_support_button)).performClick();
        Activity chat = driver.next(detail, SupportActivity.class);
        idleUntil("the conversation screen", () -> chat.findViewById(R.id.hs__message_text) != null);
        ((EditText) chat.findViewById(R.id.hs__message_text)).setText("The app forgets my magazines");
        chat.findViewById(R.id.hs__send_button).performClick();
        idleUntil("the message on the help desk", () -> !helpDesk.issues().isEmpty());
        TextView messages = chat.findViewById(R.id.hs__conversation_messages);
        idleUntil("the message in the conversation", () -> messages.getText().toString().contains("The app forgets my magazines"));
        assertEquals(Arrays.asList("The app forgets my magazines"), helpDesk.issues().get(0).texts());
        assertEquals("detail", helpDesk.issues().get(0).json.getAsJsonObject("meta").get("nav_from").getAsString());

        ((EditText) chat.findViewById(R.id.hs__message_text)).setText("Still happening");
        chat.findViewById(R.id.hs__send_button).performClick();
        idleUntil("the reply in the conversation", () -> messages.getText().toString().contains("Still happening"));
        assertEquals(Arrays.asList("The app forgets my magazines", "Still happening"), helpDesk.issues().get(0).texts());
    }

    /** A push of the help desk goes to the SDK, which shows its text as a notification. */
    @Test
    public void helpDeskPushIsHandledBySdk() {
        Context app = RuntimeEnvironment.getApplication();
        Intent push = new Intent().putExtra("origin", "helpshift").putExtra("alert", "Support answered you").putExtra("issue_id", "7");
        assertTrue(HelpshiftHelper.handlePushMessage(app, push));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil("the notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("Support answered you", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
        assertTrue(!HelpshiftHelper.handlePushMessage(app, new Intent().putExtra("origin", "flipboard")));
    }
}
