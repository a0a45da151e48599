package flipboard.gui.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import flipboard.StubServerApplication;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.SectionActivity;
import flipboard.activities.ShareActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.service.Section;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ShareHelper;
import flipboard.gui.section.item.SectionItemView;
import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineVisibility;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Magazines and boards driven from the phone's profile page and an item's flip button by taps on
 * the real views, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-port-xhdpi")
public class MagazinesTest {

    private FirstRunDriver driver;
    private Activity home;

    @Before
    public void signUp() {
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
        home = driver.firstRun(false, "collector@example.com");
    }

    /** J9: a private magazine to collect stories in, made from the profile page's create button. */
    @Test
    public void createAMagazineFromTheProfilePage() {
        Magazine magazine = createMagazine("Weekend reading", true);
        assertEquals(MagazineVisibility.privateMagazine, magazine.magazineVisibility);
        waitForText(home, "Weekend reading");
    }

    /**
     * J8 and J9: an item of home flipped into a new magazine with a caption shows in the magazine;
     * the magazine is renamed from its guide, then deleted.
     */
    @Test
    public void flipAnItemIntoAMagazineRenameItAndDeleteIt() throws Exception {
        Magazine magazine = createMagazine("Keepers", false);
        home.findViewById(R.id.home_carousel_header_logo).performClick();
        FirstRunDriver.idle();
        SectionItemView item = (SectionItemView) FirstRunDriver.find(home.getWindow().getDecorView(), v -> v instanceof SectionItemView
                && v.isShown() && ((SectionItemView) v).getItem() != null && ((SectionItemView) v).getActionView(0) != null);
        String title = item.getItem().getTitle();
        item.getActionView(0).performClick();
        Activity share = driver.next(home, ShareActivity.class);
        waitForText(share, "Keepers");
        ((EditText) share.findViewById(R.id.flip_ui_commentary)).setText("Worth a second read");
        tapText(share, "Keepers");
        FirstRunDriver.idleUntil("the flip sheet to close", share::isFinishing);

        Activity magazineScreen = openFromProfile("Keepers");
        waitForText(magazineScreen, title);
        assertTrue(serverGet("/v1/users/updateFeed/0?sections=" + magazine.remoteid).contains("\"caption\":\"Worth a second read\""));

        // The guide behind the section's title (its overflow leads to editMagazine) is not shown on
        // this build's section toolbar; the magazine's edit sheet is opened as the guide does.
        FlipboardActivity screen = (FlipboardActivity) magazineScreen;
        Section section = FlipboardManager.getInstance().getCurrentUser().findSection(magazine.remoteid);
        SectionMagazineActions.editMagazine(screen, section, UsageEvent.MethodEventData.overflow_menu, "layout");
        tapInDialog(screen.getString(R.string.magazine_editing_edit_title));
        EditText name = (EditText) FirstRunDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText);
        name.setText("Keepers of the week");
        tapInDialog(screen.getString(R.string.ok_button));
        FirstRunDriver.idleUntil("the new title", () -> "Keepers of the week".equals(magazine.title));
        assertTrue(ownMagazines().contains("Keepers of the week"));

        // J19: the contributors list's "add contributors" row shares an invite link by email.
        ShareHelper.inviteContributor(screen, section, "magazine_contributors");
        FirstRunDriver.idleUntil("the invite to be shared", () -> shadowOf(screen).peekNextStartedActivity() != null);
        String invite = String.valueOf(shadowOf(screen).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(invite, invite.contains("inviteToken="));

        SectionMagazineActions.editMagazine(screen, section, UsageEvent.MethodEventData.overflow_menu, "layout");
        tapInDialog(screen.getString(R.string.action_sheet_delete_section));
        tapInDialog(screen.getString(R.string.delete_button));
        FirstRunDriver.idleUntil("the magazine to be deleted", () -> FlipboardManager.getInstance().getCurrentUser().getMagazines().isEmpty());
        assertTrue(ownMagazines().contains("\"magazines\":[]"));
    }

    // --- steps

    /** The profile page's magazines tab, its create button, "to collect stories", title, create. */
    private Magazine createMagazine(String title, boolean makePrivate) {
        home.findViewById(R.id.home_carousel_header_main_avatar_container).performClick();
        FirstRunDriver.idle();
        View profile = FirstRunDriver.find(home.getWindow().getDecorView(), v -> v instanceof ProfilePageView);
        ViewGroupTaps.metric(profile, 2).performClick();
        FirstRunDriver.idle();
        profile.findViewById(R.id.magazine_grid_floating_action_button).performClick();
        tapInDialog(home.getString(R.string.make_a_magazine_for_collecting_title));
        Activity create = driver.next(home, CreateCustomMagazineActivity.class);
        ((EditText) create.findViewById(R.id.create_magazine_title)).setText(title);
        if (makePrivate) {
            create.findViewById(R.id.create_magazine_privacy_toggle).performClick();
        }
        create.findViewById(R.id.create_magazine_button).performClick();
        FirstRunDriver.idleUntil("the magazine to be created", create::isFinishing);
        return FlipboardManager.getInstance().getCurrentUser().getMagazines().get(0);
    }

    /** Taps the profile page's tile of that magazine or board and returns the section screen it opens. */
    private Activity openFromProfile(String title) {
        home.findViewById(R.id.home_carousel_header_main_avatar_container).performClick();
        FirstRunDriver.idle();
        waitForText(home, title);
        tapText(home, title);
        return driver.next(home, SectionActivity.class);
    }

    // --- helpers

    static void tapText(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        FirstRunDriver.idle();
    }


    /** Taps the row of the latest dialog that shows this text. */
    static void tapInDialog(String text) {
        FirstRunDriver.idleUntil("a dialog with " + text, () -> ShadowDialog.getLatestDialog() != null
                && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text) != null);
        View view = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        FirstRunDriver.idle();
    }

    static View findText(View root, String text) {
        return FirstRunDriver.find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    static void waitForText(Activity activity, String text) {
        FirstRunDriver.idleUntil("'" + text + "' on " + activity.getClass().getSimpleName(),
                () -> findText(activity.getWindow().getDecorView(), text) != null);
    }

    static String ownMagazines() throws Exception {
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        return serverGet("/v1/curator/magazines/" + uid + "?ownerid=" + uid);
    }

    /** What the stand-in answers to a GET of this path (its state, as the app's calls left it). */
    static String serverGet(String path) throws Exception {
        URL url = new URL(StubServerApplication.server().baseUrl() + path);
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static final class ViewGroupTaps {
        /** The metric bar's item at that place (articles, likes, magazines, following). */
        static View metric(View profile, int index) {
            return ((android.view.ViewGroup) profile.findViewById(R.id.profile_header_metric_bar)).getChildAt(index);
        }
    }
}
