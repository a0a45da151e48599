/*
 * Drives an item's social actions through the app's own views on the phone layout and checks each
 * one on ContentServer's stored state. Before each test, home() runs the first run for a new
 * account and polls until a shown ItemActionBar exists, keeping it in bar. Each test taps through
 * that bar, its menus and dialogs, or the settings screens. It then polls with idleUntil until the
 * first stored account shows the comment, like, report, preference, mute or block. The tap helper
 * searches every window from the topmost down, so popup menus and dialogs are hit before the home
 * screen below them.
 */
package flipboard.stub;

import static flipboard.activities.FirstRunDriver.PHONE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewParent;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;
import com.google.gson.JsonObject;
import flipboard.StubServerApplication;
import flipboard.activities.CommentsActivity;
import flipboard.activities.FirstRunDriver;
import flipboard.activities.ManageBlockedUsersActivity;
import flipboard.activities.MuteActivity;
import flipboard.activities.GenericFragmentActivity;
import flipboard.activities.SectionActivity;
import flipboard.gui.actionbar.FLToolbar;
import org.robolectric.android.controller.ActivityController;
import flipboard.app.R;
import flipboard.gui.section.ItemActionBar;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import java.util.List;
import java.util.function.Predicate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * An item's social actions, driven from the phone's home by taps: its comments thread and a
 * posted comment, like and unlike, report, "less like this", muting its source and blocking a
 * user, each reaching the content server stand-in, with the settings screens that undo mutes and
 * blocks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class ItemSocialTest {

    private ContentServer server;
    private FirstRunDriver driver;
    private Activity home;
    /**
     * Assigned inside the idleUntil predicate in home(); the poll ends only when a shown action
     * bar was found, so tests see it non-null.
     */
    private ItemActionBar bar;

    @Before
    public void home() {
        server = StubServerApplication.server();
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
        home = driver.firstRun(false, "social.reader@example.com");
        FirstRunDriver.idleUntil("an item's action bar on home", () -> (bar = (ItemActionBar) FirstRunDriver.find(
                home.getWindow().getDecorView(), v -> v instanceof ItemActionBar && v.isShown())) != null);
    }

    @Test
    public void commentPostedShowsInTheThreadAndAnEmptyOneCannotBeSent() {
        // Tapping the social text opens the item's CommentsActivity, which driver.next hands back
        // from home.
        bar.getSocialTextView().performClick();
        Activity comments = driver.next(home, CommentsActivity.class);
        View thread = comments.getWindow().getDecorView();
        // Waiting for a comment that is already in the thread makes sure the thread loaded before
        // typing begins.
        FirstRunDriver.idleUntil("the item's thread", () -> findText(thread, "Finally a place to swim in town.") != null);
        View send = comments.findViewById(R.id.comments_input_fab);
        // The send button stays hidden while the input is empty and is polled for below once text
        // is set.
        assertFalse("send offered on an empty comment", send.isShown());
        ((TextView) comments.findViewById(R.id.comments_input)).setText("A fine read");
        FirstRunDriver.idleUntil("the send button", send::isShown);
        send.performClick();
        FirstRunDriver.idleUntil("the posted comment in the thread", () -> findText(thread, "A fine read") != null);
        // Exactly one comment is stored under the item's social id, so the post went out once.
        assertEquals(1, server.stored.comments.get(bar.getItem().getSocialId()).size());
    }

    @Test
    public void likeSticksAndUnlikeRemovesIt() {
        // Kept before the taps so the same FeedItem's liked flag can be checked after each round
        // trip.
        FeedItem item = bar.getItem();
        bar.getLikeButton().performClick();
        FirstRunDriver.idleUntil("the like at the stand-in", () -> account().likes.contains(item.getSocialId()));
        assertTrue(item.isLiked());
        bar.getLikeButton().performClick();
        // Polling for an empty likes list checks that unlike removed the item and left no other
        // like behind.
        FirstRunDriver.idleUntil("the unlike at the stand-in", () -> account().likes.isEmpty());
        assertFalse(item.isLiked());
    }

    @Test
    public void reportAndLessLikeThisReachTheStandIn() {
        bar.getMoreButton().performClick();
        // Each tap idles first, so the report-type dialog opened by this tap is present when the
        // next tap looks for its text.
        tap(home.getString(R.string.flag_inappropriate));
        tap(home.getString(R.string.report_content_type_offensive));
        tap(home.getString(R.string.ok_button));
        FirstRunDriver.idleUntil("the report at the stand-in", () -> account().reports.size() == 1);
        // The stored report records the chosen type and the item's social id under oid.
        JsonObject report = account().reports.get(0).getAsJsonObject();
        assertEquals("offensive", report.get("type").getAsString());
        assertEquals(bar.getItem().getSocialId(), report.get("oid").getAsString());

        bar.getMoreButton().performClick();
        tap(home.getString(R.string.flag_inappropriate));
        tap(home.getString(R.string.report_content_type_infringement));
        tap(home.getString(R.string.report_content_type_infringement_copyright));
        tap(home.getString(R.string.ok_button));
        FirstRunDriver.idleUntil("the infringement report at the stand-in", () -> account().reports.size() == 2);
        // The second report is appended after the first, at index 1.
        assertEquals("infringe/copyright", account().reports.get(1).getAsJsonObject().get("type").getAsString());

        bar.getMoreButton().performClick();
        tap(home.getString(R.string.show_less_like_this));
        tap(home.getString(R.string.less_like_this_not_interesting));
        FirstRunDriver.idleUntil("the preference at the stand-in", () -> account().negativePreferences.size() == 1);
        // The negative preference is keyed by the item's source URL under entity.
        assertEquals(bar.getItem().getSourceURL(), account().negativePreferences.get(0).getAsJsonObject().get("entity").getAsString());
    }

    @Test
    public void mutedSourceIsHiddenSavedAndUnmutedInItsSettingsScreen() {
        // Read before muting, as the domain to look for in the stored state and in the settings
        // list.
        String domain = bar.getItem().getSourceDomain();
        bar.getMoreButton().performClick();
        tap(home.getString(R.string.show_less_mute_domain));
        tap(home.getString(R.string.ok_button));
        FirstRunDriver.idleUntil("the mute in the stored user state", () -> mutedDomains().contains(domain));
        String hidden = home.getString(R.string.hidden_item_text_hidden);
        // After the mute, home shows the hidden-item text in the item's place.
        FirstRunDriver.idleUntil("the muted item hidden on home", () -> findText(home.getWindow().getDecorView(), hidden) != null);

        // The mute settings screen is built directly rather than reached by taps.
        ActivityController<MuteActivity> mutes = Robolectric.buildActivity(MuteActivity.class).setup();
        View row = findText(mutes.get().getWindow().getDecorView(), domain);
        assertNotNull("the muted source listed", row);
        ((View) row.getParent()).findViewById(R.id.checkmark).performClick();
        // The unmute is awaited only after the screen is paused, so the change is expected to be
        // saved on pause rather than at the tap.
        mutes.pause();
        FirstRunDriver.idleUntil("the unmute in the stored user state", () -> !mutedDomains().contains(domain));
    }

    @Test
    public void blockedUserIsListedAndUnblockedInItsSettingsScreen() {
        // The profile is reached through the find-friends entry in home's carousel header, then
        // the person's row, then their SectionActivity.
        home.findViewById(R.id.home_carousel_header_profile_find_friends).performClick();
        Activity people = driver.next(home, GenericFragmentActivity.class);
        FirstRunDriver.idleUntil("the people to find", () -> findText(people.getWindow().getDecorView(), "Ada Lindqvist") != null);
        tap("Ada Lindqvist");
        Activity profile = driver.next(people, SectionActivity.class);
        // The overflow menu can only be opened once a shown toolbar carries a visible block
        // toggle.
        FirstRunDriver.idleUntil("the profile's menu", () -> toolbarWith(profile, R.id.section_block_user_toggle) != null);
        toolbarWith(profile, R.id.section_block_user_toggle).showOverflowMenu();
        tap(profile.getString(R.string.block_user_with_name, "Ada Lindqvist"));
        FirstRunDriver.idleUntil("the block at the stand-in", () -> account().blocked.contains("2001"));

        ActivityController<ManageBlockedUsersActivity> blocked = Robolectric.buildActivity(ManageBlockedUsersActivity.class).setup();
        View list = blocked.get().getWindow().getDecorView();
        FirstRunDriver.idleUntil("the blocked user listed", () -> findText(list, "Ada Lindqvist") != null);
        // Tapping the listed person marks them, and the save item then sends the unblock.
        tap("Ada Lindqvist");
        // performIdentifierAction runs the save item as if it had been chosen from the toolbar
        // menu.
        toolbarWith(blocked.get(), R.id.save).getMenu().performIdentifierAction(R.id.save, 0);
        FirstRunDriver.idleUntil("the unblock at the stand-in", () -> account().blocked.isEmpty());
    }

    // --- helpers ---

    /** The shown toolbar whose menu shows the item. */
    private static FLToolbar toolbarWith(Activity activity, int itemId) {
        // An item counts only if it is in the menu and visible, so a toolbar that holds the item
        // hidden is skipped.
        return (FLToolbar) FirstRunDriver.find(activity.getWindow().getDecorView(), v -> v instanceof FLToolbar && v.isShown()
                && ((FLToolbar) v).getMenu().findItem(itemId) != null && ((FLToolbar) v).getMenu().findItem(itemId).isVisible());
    }

    private String mutedDomains() {
        // String.valueOf yields "null" when the key is absent, so callers can check contains
        // without a null test; the check is a substring match on the value's text.
        return String.valueOf(account().stateData.get("mutedSourceDomains"));
    }

    private ContentServer.Account account() {
        // Every check reads the first stored account.
        return server.stored.accounts.get(0);
    }

    /** Taps the shown text in the topmost window that has it: a menu row, sheet action or button. */
    private static void tap(String text) {
        // Idling first lets windows opened by the previous tap attach before they are searched.
        FirstRunDriver.idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        // Windows are walked from the end of the list, the most recently added, so a popup's text
        // wins over the same text on the screen below.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View view = findText(windows.get(i), text);
            if (view == null) {
                continue;
            }
            // Climbs from the text view itself toward the root and stops at the first level that
            // can take the tap.
            for (View child = view; child.getParent() instanceof View; child = (View) child.getParent()) {
                ViewParent parent = child.getParent();
                // A row in a list is clicked through its AdapterView at the row's position, the
                // way the list's item listener expects.
                if (parent instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) parent;
                    list.performItemClick(child, list.getPositionForView(child), 0);
                    FirstRunDriver.idle();
                    return;
                }
                // Otherwise the first view, the text itself or an ancestor, that has a click
                // listener is clicked.
                if (child.hasOnClickListeners()) {
                    child.performClick();
                    FirstRunDriver.idle();
                    return;
                }
            }
        }
        // Reached when no window shows the text inside a list row or a clickable view.
        throw new AssertionError("nothing shows " + text);
    }

    private static View findText(View root, String text) {
        // The text must equal the whole label and the view must be shown, so hidden or partial
        // matches do not count.
        Predicate<View> shows = v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText());
        return FirstRunDriver.find(root, shows::test);
    }
}
