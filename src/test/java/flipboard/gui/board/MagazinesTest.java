package flipboard.gui.board;

import static flipboard.activities.FirstRunDriver.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import flipboard.StubServerApplication;
import flipboard.activities.ComposeActivity;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.SectionActivity;
import flipboard.activities.ShareActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import flipboard.app.R;
import flipboard.create_magazine.CreateCustomMagazineActivity;
import flipboard.gui.SectionTitleView;
import flipboard.gui.section.item.SectionItemView;
import flipboard.model.Magazine;
import flipboard.service.FlipboardManager;
import flipboard.service.MagazineVisibility;
import flipboard.service.FlipboardUrlHandler;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import javax.imageio.ImageIO;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Magazines and boards driven from the phone's profile page and an item's flip button by taps on
 * the real views, against the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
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
     * the magazine is renamed, its invite link shared, and it is deleted from its edit sheet.
     */
    @Test
    public void flipAnItemIntoAMagazineRenameItAndDeleteIt() {
        Magazine magazine = createMagazine("Keepers", false);
        SectionItemView item = firstFlippableItemOfHome();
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

        FlipboardActivity screen = (FlipboardActivity) magazineScreen;
        openEditSheet(screen);
        tapInDialog(screen.getString(R.string.magazine_editing_edit_title));
        EditText name = (EditText) FirstRunDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText);
        name.setText("Keepers of the week");
        tapInDialog(screen.getString(R.string.ok_button));
        FirstRunDriver.idleUntil("the new title", () -> "Keepers of the week".equals(magazine.title));
        assertTrue(ownMagazines().contains("Keepers of the week"));

        // J19: the guide's contributors list, its "add contributors" row shares an invite link by email.
        openGuide(screen);
        FirstRunDriver.idleUntil("the contributors", () -> ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.content_guide_content_list)).getChildCount() > 0);
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.content_guide_content_list)).scrollBy(0, 2000);
        tapInDialog(screen.getString(R.string.add_contributors_title));
        FirstRunDriver.idleUntil("the invite to be shared", () -> shadowOf(screen).peekNextStartedActivity() != null);
        String invite = String.valueOf(shadowOf(screen).getNextStartedActivity().getCharSequenceExtra(Intent.EXTRA_TEXT));
        assertTrue(invite, invite.contains("inviteToken%3D"));

        openEditSheet(screen);
        tapInDialog(screen.getString(R.string.action_sheet_delete_section));
        tapInDialog(screen.getString(R.string.delete_button));
        FirstRunDriver.idleUntil("the magazine to be deleted", () -> FlipboardManager.getInstance().getCurrentUser().getMagazines().isEmpty());
        assertTrue(ownMagazines().contains("\"magazines\":[]"));
    }

    /** J8: a magazine made with the flip sheet's create button gets the item flipped into it. */
    @Test
    public void flipAnItemIntoAMagazineMadeFromTheFlipSheet() {
        SectionItemView item = firstFlippableItemOfHome();
        String title = item.getItem().getTitle();
        item.getActionView(0).performClick();
        Activity share = driver.next(home, ShareActivity.class);
        share.findViewById(R.id.flip_ui_floating_action_button).performClick();
        Activity create = driver.next(share, CreateCustomMagazineActivity.class);
        ((EditText) create.findViewById(R.id.create_magazine_title)).setText("Found today");
        create.findViewById(R.id.create_magazine_button).performClick();
        FirstRunDriver.idleUntil("the flip sheet to close", share::isFinishing);
        Magazine magazine = FlipboardManager.getInstance().getCurrentUser().getMagazines().get(0);
        assertTrue(serverGet("/v1/users/updateFeed/0?sections=" + magazine.remoteid).contains(title));
    }

    /** Shared text with no link is handed on to the compose screen. */
    @Test
    public void sharedTextWithoutALinkGoesToCompose() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "A thought without a link");
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        assertEquals(ComposeActivity.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * J9: a board of chosen sources (here the user's magazine) made from the profile page; its
     * title edited and the board deleted from its options.
     */
    @Test
    public void makeABoardEditItsTitleAndDeleteIt() {
        createMagazine("Keepers", false);
        openFromProfile("Keepers");
        Activity create = openCreate(R.string.make_a_magazine_for_specific_sources_title);
        ((EditText) create.findViewById(R.id.create_magazine_title)).setText("Rivers");
        create.findViewById(R.id.create_magazine_button).performClick();
        android.view.ViewGroup sources = create.findViewById(R.id.bag_board_sources_recyclerview);
        FirstRunDriver.idleUntil("the sources to pick", () -> sources.getChildCount() > 0);
        sources.getChildAt(0).performClick();
        create.findViewById(R.id.create_magazine_button).performClick();
        FirstRunDriver.idleUntil("the board to be created", create::isFinishing);

        FlipboardActivity screen = (FlipboardActivity) openFromProfile("Rivers");
        openBoardOptions(screen);
        tapInDialog(screen.getString(R.string.magazine_editing_edit_title));
        FirstRunDriver.idleUntil("the title dialog", () -> FirstRunDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText) != null);
        ((EditText) FirstRunDriver.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof EditText)).setText("Rivers and lakes");
        tapInDialog(screen.getString(R.string.ok_button));
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        FirstRunDriver.idleUntil("the new board title", () -> serverGet("/v1/flipboard/boards/" + uid).contains("Rivers and lakes"));

        openBoardOptions(screen);
        tapInDialog(screen.getString(R.string.action_sheet_delete_section));
        tapInDialog(screen.getString(R.string.delete_button));
        FirstRunDriver.idleUntil("the board to be deleted", () -> serverGet("/v1/flipboard/boards/" + uid).contains("\"results\":[]"));
    }

    /**
     * J19: the invite link another user (the magazine's owner, at the stand-in) sent by email
     * opens their magazine, which asks to join; accepting makes this user a contributor.
     */
    @Test
    public void acceptAnInviteToContribute() {
        String owner = json(serverGet("/v1/flipboard/connect/0?email=editor%40example.com&password=secret1&realName=Edith")).get("userid").getAsString();
        String target = json(serverGet("/v1/curator/createMagazine/" + owner + "?title=Field%20notes&link=https%3A%2F%2Fexample.com%2Fnotes"))
                .getAsJsonObject("magazine").get("magazineTarget").getAsString();
        String link = json(serverGet("/v1/social/shortenSection/" + owner + "?sectionid=auth%2Fmagazine%2F" + target
                + "&createAction=inviteToContribute")).get("result").getAsString();
        Activity opened = Robolectric.buildActivity(FlipboardUrlHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        Activity magazine = driver.next(opened, SectionActivity.class);
        tapInDialog(magazine.getString(R.string.accept_button));
        tapInDialog(magazine.getString(R.string.accept_invite_success_action_button));
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        assertTrue(serverGet("/v1/curator/contributorMagazines/" + uid + "?contributorid=" + uid).contains("Field notes"));
    }

    /** J8: an image shared from another app goes up through the upload call and lands in the magazine. */
    @Test
    public void flipASharedImageIntoAMagazine() throws Exception {
        Magazine magazine = createMagazine("Snapshots", false);
        File photo = File.createTempFile("photo", ".png");
        photo.deleteOnExit();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", photo);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        Activity share = Robolectric.buildActivity(ShareActivity.class, send).setup().get();
        waitForText(share, "Snapshots");
        tapText(share, "Snapshots");
        FirstRunDriver.idleUntil("the flip sheet to close", share::isFinishing);
        String feed = serverGet("/v1/users/updateFeed/0?sections=" + magazine.remoteid);
        String uploaded = json(feed.split("\n")[1]).get("sourceURL").getAsString();
        assertTrue(feed, uploaded.contains("/v1/social/uploaded/"));
        assertTrue("the photo's bytes", serverGet(uploaded.substring(uploaded.indexOf("/v1/"))).startsWith("\uFFFDPNG"));
    }

    // --- steps

    /** The profile page's magazines tab, its create button and the kind of magazine to make. */
    private Activity openCreate(int kind) {
        home.findViewById(R.id.home_carousel_header_main_avatar_container).performClick();
        FirstRunDriver.idle();
        View profile = FirstRunDriver.find(home.getWindow().getDecorView(), v -> v instanceof ProfilePageView);
        // The metric bar's third item: magazines (after articles and likes).
        ((android.view.ViewGroup) profile.findViewById(R.id.profile_header_metric_bar)).getChildAt(2).performClick();
        FirstRunDriver.idle();
        profile.findViewById(R.id.magazine_grid_floating_action_button).performClick();
        tapInDialog(home.getString(kind));
        return driver.next(home, CreateCustomMagazineActivity.class);
    }

    /** The profile page's magazines tab, its create button, "to collect stories", title, create. */
    private Magazine createMagazine(String title, boolean makePrivate) {
        Activity create = openCreate(R.string.make_a_magazine_for_collecting_title);
        ((EditText) create.findViewById(R.id.create_magazine_title)).setText("   ");
        FirstRunDriver.idle();
        assertFalse("Create with a blank title", create.findViewById(R.id.create_magazine_button).isEnabled());
        ((EditText) create.findViewById(R.id.create_magazine_title)).setText(title);
        if (makePrivate) {
            create.findViewById(R.id.create_magazine_privacy_toggle).performClick();
        }
        create.findViewById(R.id.create_magazine_button).performClick();
        FirstRunDriver.idleUntil("the magazine to be created", create::isFinishing);
        return FlipboardManager.getInstance().getCurrentUser().getMagazines().get(0);
    }

    /** Home's first item with a flip button, after a tap on the logo. */
    private SectionItemView firstFlippableItemOfHome() {
        home.findViewById(R.id.home_carousel_header_logo).performClick();
        FirstRunDriver.idle();
        return (SectionItemView) FirstRunDriver.find(home.getWindow().getDecorView(), v -> v instanceof SectionItemView
                && v.isShown() && ((SectionItemView) v).getItem() != null && ((SectionItemView) v).getActionView(0) != null);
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

    /** The magazine's guide: a tap on the section's title. */
    private static void openGuide(Activity screen) {
        FirstRunDriver.find(screen.getWindow().getDecorView(), v -> v instanceof SectionTitleView && v.isShown()).performClick();
        FirstRunDriver.idleUntil("the guide", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.content_guide_overflow_options) != null);
    }

    /** A board's options: its title opens its guide (in the screen's bottom sheet), whose overflow offers them. */
    private static void openBoardOptions(Activity screen) {
        FirstRunDriver.find(screen.getWindow().getDecorView(), v -> v instanceof SectionTitleView && v.isShown()).performClick();
        FirstRunDriver.idleUntil("the board's guide", () -> FirstRunDriver.find(screen.getWindow().getDecorView(),
                v -> v.getId() == R.id.content_guide_overflow_options && v.isShown()) != null);
        FirstRunDriver.find(screen.getWindow().getDecorView(), v -> v.getId() == R.id.content_guide_overflow_options && v.isShown()).performClick();
        FirstRunDriver.idle();
    }

    /** The magazine's edit sheet by taps: the section's title opens its guide, whose overflow offers the edit. */
    private static void openEditSheet(Activity screen) {
        openGuide(screen);
        ShadowDialog.getLatestDialog().findViewById(R.id.content_guide_overflow_options).performClick();
        FirstRunDriver.idle();
        tapInDialog(screen.getString(R.string.edit_magazine_title));
    }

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

    static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    static String ownMagazines() {
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        return serverGet("/v1/curator/magazines/" + uid + "?ownerid=" + uid);
    }

    /** What the stand-in answers to a GET of this path (its state, as the app's calls left it). */
    static String serverGet(String path) {
        try (java.io.InputStream in = new URL(StubServerApplication.server().baseUrl() + path).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

}
