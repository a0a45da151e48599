/*
 * Drives people, explore, search and notification flows by tapping real views under phone or
 * tablet qualifiers, with a new user signed up by each test through firstRun. After each tap,
 * driver.next returns the activity that was started, and the test checks its "sid" extra or what
 * the server now reports through get. The search helper goes from home through explore to the
 * search screen and submits a query with Enter. results and position find a search result by its
 * exact title among shown lists, and shown finds a visible TextView by its exact text.
 */
package flipboard.activities;

import static flipboard.activities.FirstRunDriver.PHONE;
import static flipboard.activities.FirstRunDriver.TABLET;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import flipboard.StubServerApplication;
import flipboard.app.R;
import flipboard.gui.discovery.SearchActivity;
import flipboard.gui.notifications.NotificationItem;
import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * People, explore, search and notifications, driven from home by taps on the real views against
 * the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PeopleTest {

    /**
     * Replaced before each test by setUp; it signs users up and hands back the activities their
     * taps start.
     */
    private FirstRunDriver driver;

    @Before
    public void setUp() {
        // Called first and its result is not kept; get asks it again for the base URL of each
        // request.
        StubServerApplication.server();
        driver = new FirstRunDriver(RuntimeEnvironment.getApplication());
    }

    /** A search for "tech" lists the stand-in's Technology topic and the people who write on it; the topic opens. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneSearchFindsSectionsAndPeopleAndOpensOne() {
        Activity search = search(driver.firstRun(false, "searcher@example.com"), "tech");
        View root = search.getWindow().getDecorView();
        // Waits for a shown list holding "Ada Lindqvist" before taking the one holding "Chen Wei",
        // which is then searched for the Technology row.
        FirstRunDriver.idleUntil("the search results", () -> results(root, "Ada Lindqvist") != null);
        ListView results = results(root, "Chen Wei");
        int technology = position(results, "Technology");
        assertTrue(technology >= 0);
        // A null view with the row's position and id 0 is enough for the list's item click.
        results.performItemClick(null, technology, 0);
        Activity section = driver.next(search, SectionActivity.class);
        assertEquals("auth/topic/technology", section.getIntent().getStringExtra("sid"));
    }

    /** What the user follows that matches, here their own profile, is listed under Following beside the stand-in's results. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneSearchListsWhatTheUserFollowsUnderFollowing() {
        Activity search = search(driver.firstRun(false, "own.searcher@example.com"), "er");
        View root = search.getWindow().getDecorView();
        String following = search.getString(R.string.following_title);
        FirstRunDriver.idleUntil("the Following results", () -> results(root, following) != null);
        ListView results = results(root, following);
        // The Following header is itself a result titled as the header, so the first followed
        // match sits one row below it: a header at position 3 puts "First Reader" at 4.
        assertEquals("First Reader", ((SearchResultItem) results.getAdapter().getItem(position(results, following) + 1)).title);
    }

    /** Explore on a phone, opened by the home's search button, lists the stand-in's content guide categories; a section opens. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneExploreListsCategoriesAndOpensSection() {
        Activity home = driver.firstRun(false, "explorer@example.com");
        // On a phone, the home's search button opens explore.
        home.findViewById(R.id.home_carousel_header_profile_search).performClick();
        Activity explore = driver.next(home, GenericFragmentActivity.class);
        View root = explore.getWindow().getDecorView();
        FirstRunDriver.idleUntil("the explore categories", () -> shown(root, "Technology") != null);
        assertTrue(FirstRunDriver.find(root, v -> v instanceof TextView && "TOPICS".contentEquals(((TextView) v).getText())) != null);
        // Climbs from the label to its drawer row, so the click reaches the row's handler; a label
        // with no such ancestor ends in a failed cast.
        View row = shown(root, "Technology");
        while (row.getId() != R.id.content_drawer_row_default_layout) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity section = driver.next(explore, SectionActivity.class);
        assertEquals("auth/topic/technology", section.getIntent().getStringExtra("sid"));
    }

    /** Find people lists the stand-in's people; one followed from there is in the user's following list. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneFindPeopleFollowsAPerson() {
        Activity home = driver.firstRun(false, "follower@example.com");
        home.findViewById(R.id.home_carousel_header_profile_find_friends).performClick();
        Activity people = driver.next(home, GenericFragmentActivity.class);
        View root = people.getWindow().getDecorView();
        FirstRunDriver.idleUntil("the suggestions", () -> shown(root, "Ada Lindqvist") != null);
        // Starts at the name's parent and climbs until the subtree holds a follow button, which
        // gives the row of that person only.
        View row = (View) shown(root, "Ada Lindqvist").getParent();
        while (row.findViewById(R.id.follow_button_internal) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.follow_button_internal).performClick();
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        // Polls the server's follows list of the user until it holds user 2001, then checks the
        // local section is also marked followed.
        FirstRunDriver.idleUntil("the follow", () -> get("/v1/social/follows/" + uid).contains("\"userID\":\"2001\""));
        assertTrue(FlipboardManager.getInstance().getCurrentUser().findSection("flipboard/user%2F2001").isFollowed());
    }

    /** The tablet's content drawer lists the content guide's categories; a section opens from one. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletContentDrawerOpensASection() {
        Activity toc = driver.firstRun(true, "explorer@example.com");
        // The handle on the contents page opens the content drawer.
        toc.findViewById(R.id.handle).performClick();
        Activity drawer = driver.next(toc, ContentDrawerTabletActivity.class);
        ListView categories = drawer.findViewById(R.id.content_drawer_categories_list_view);
        // The favourites header, profile, notifications, "Discover more", then the guide's folders.
        FirstRunDriver.idleUntil("the categories", () -> categories.getAdapter().getCount() > 4);
        categories.performItemClick(null, 4, 0);
        ListView sections = drawer.findViewById(R.id.content_drawer_sections_list_view);
        // One idle turn is all that is allowed before the sections list must have more than one
        // row.
        FirstRunDriver.idle();
        assertTrue(sections.getAdapter().getCount() > 1);
        sections.performItemClick(null, 1, 0);
        Activity section = driver.next(drawer, SectionActivity.class);
        assertEquals("auth/topic/technology", section.getIntent().getStringExtra("sid"));
    }

    /** On a tablet, search from the contents page finds the stand-in's people; a person's profile opens. */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletSearchOpensAProfile() {
        Activity toc = driver.firstRun(true, "tablet.searcher@example.com");
        // The search box is matched by id and only when shown.
        FirstRunDriver.find(toc.getWindow().getDecorView(), v -> v.getId() == R.id.toc_search_box && v.isShown()).performClick();
        Activity search = driver.next(toc, SearchTabletActivity.class);
        EditText box = search.findViewById(R.id.searchEditText);
        box.setText("markets");
        // Only a key-down Enter event is sent; it submits the typed query.
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        View root = search.getWindow().getDecorView();
        FirstRunDriver.idleUntil("the search results", () -> results(root, "Chen Wei") != null);
        ListView results = results(root, "Chen Wei");
        results.performItemClick(null, position(results, "Chen Wei"), 0);
        Activity profile = driver.next(search, SectionActivity.class);
        // The Chen Wei result opens the profile section of user 2003.
        assertEquals("flipboard/user%2F2003", profile.getIntent().getStringExtra("sid"));
    }

    /**
     * The tablet drawer's notifications tab lists the user's notifications; a follow opens the
     * follower's profile, where the user follows them back, and they are in the following list.
     */
    @Test
    @Config(qualifiers = TABLET)
    public void tabletDrawerListsNotifications() {
        Activity toc = driver.firstRun(true, "tablet.inbox@example.com");
        toc.findViewById(R.id.handle).performClick();
        Activity drawer = driver.next(toc, ContentDrawerTabletActivity.class);
        ListView categories = drawer.findViewById(R.id.content_drawer_categories_list_view);
        FirstRunDriver.idleUntil("the categories", () -> categories.getAdapter().getCount() > 4);
        // Position 2 is the notifications row, after the favourites header at 0 and the profile at
        // 1.
        categories.performItemClick(null, 2, 0);
        View root = drawer.getWindow().getDecorView();
        FirstRunDriver.idleUntil("the notifications", () -> FirstRunDriver.find(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().contains("flipped a story into Markets Today")) != null);
        ListView list = drawer.findViewById(R.id.notifications_list);
        // Clicks each row whose item is a followYou notification; rows with a null item are
        // skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            NotificationItem row = (NotificationItem) list.getAdapter().getItem(i);
            if (row.item != null && "followYou".equals(row.item.getNotificationType())) {
                list.performItemClick(null, i, 0);
            }
        }
        Activity profile = driver.next(drawer, SectionActivity.class);
        assertEquals("flipboard/user%2F2001", profile.getIntent().getStringExtra("sid"));
        View profileRoot = profile.getWindow().getDecorView();
        // The profile's follow button is waited for, then tapped, and the follow back must reach
        // the server for user 2001.
        FirstRunDriver.idleUntil("the follow button", () -> FirstRunDriver.find(profileRoot, v -> v.getId() == R.id.follow_button_internal && v.isShown()) != null);
        FirstRunDriver.find(profileRoot, v -> v.getId() == R.id.follow_button_internal && v.isShown()).performClick();
        String uid = FlipboardManager.getInstance().getCurrentUser().uid;
        FirstRunDriver.idleUntil("the follow", () -> get("/v1/social/follows/" + uid).contains("\"userID\":\"2001\""));
    }

    /** The phone's inbox lists the notifications the stand-in recorded for the user. */
    @Test
    @Config(qualifiers = PHONE)
    public void phoneInboxListsNotifications() {
        Activity home = driver.firstRun(false, "inbox@example.com");
        // The avatar tap comes first, then the notifications entry, which opens the inbox as a
        // SectionActivity.
        home.findViewById(R.id.home_carousel_header_main_avatar_container).performClick();
        home.findViewById(R.id.home_carousel_header_main_notifications_container).performClick();
        Activity inbox = driver.next(home, SectionActivity.class);
        View root = inbox.getWindow().getDecorView();
        FirstRunDriver.idleUntil("the notifications", () -> FirstRunDriver.find(root, v -> v instanceof TextView && v.isShown()
                && ((TextView) v).getText().toString().contains("started following you")) != null);
    }

    /**
     * Returns the first shown TextView whose whole text equals the argument, or null when none
     * does.
     */
    private static TextView shown(View root, String text) {
        return (TextView) FirstRunDriver.find(root, v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText()));
    }

    /** What the stand-in answers to a GET. */
    private static String get(String path) {
        // The try closes the stream; the Scanner with the "\A" delimiter reads the whole body as
        // one token, so an empty body makes next throw, and an IOException is rethrown unchecked.
        try (java.io.InputStream in = new java.net.URL(StubServerApplication.server().baseUrl() + path).openStream()) {
            return new java.util.Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The search screen, opened from home through explore, with the query entered. */
    private Activity search(Activity home, String query) {
        // On a phone, search is reached through explore's placeholder box, not straight from home.
        home.findViewById(R.id.home_carousel_header_profile_search).performClick();
        Activity explore = driver.next(home, GenericFragmentActivity.class);
        explore.findViewById(R.id.search_box_place_holder).performClick();
        Activity search = driver.next(explore, SearchActivity.class);
        EditText box = search.findViewById(R.id.searchEditText);
        box.setText(query);
        box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        return search;
    }

    /** The shown list of search results that has the title. */
    private static ListView results(View root, String title) {
        // The first shown ListView whose adapter holds a SearchResultItem with this exact title,
        // or null.
        return (ListView) FirstRunDriver.find(root, v -> v instanceof ListView && v.isShown() && position((ListView) v, title) >= 0);
    }

    /**
     * A linear scan that returns the first matching index, skips items that are not
     * SearchResultItem, and returns -1 when no title matches.
     */
    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof SearchResultItem && title.equals(((SearchResultItem) item).title)) {
                return i;
            }
        }
        return -1;
    }
}
