/*
 * Each test starts from a user signed up through the first run in a phone configuration, opens one
 * screen from its intent and waits until text or a grid is really on screen. The before method
 * starts the server and runs the first run, then empties the queue of started activities, so each
 * test's getNextStartedActivity sees only what its own actions start. shownText polls through
 * FirstRunDriver.idleUntil and hands the matched view back through a one-element array, because a
 * lambda cannot assign to a local variable.
 */
package flipboard.activities;

import static flipboard.activities.FirstRunDriver.PHONE;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import flipboard.StubServerApplication;
import flipboard.app.R;
import flipboard.gui.search.SearchPhoneActivity;
import flipboard.util.Navigator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Phone screens show their content in view, for a user signed up through the first run: a
 * profile's magazines opened from its header, the user's profile and the search suggestions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = PHONE)
public class PhoneScreensTest {

    private Activity home;

    @Before
    public void signUp() {
        // Called before the first run so the server is up when the first run makes its requests.
        StubServerApplication.server();
        home = new FirstRunDriver(RuntimeEnvironment.getApplication()).firstRun(false, "phone.reader@example.com");
        // Drains every activity the first run started; without this, a test's first
        // getNextStartedActivity would return a leftover screen instead of the one its own action
        // opened.
        while (shadowOf(home).getNextStartedActivity() != null) {
        }
    }

    /** A person's profile shows their magazine count in its header; a tap lists their magazines. */
    @Test
    public void aProfilesMagazineCountOpensTheirMagazines() {
        // This records a started SectionActivity intent on home, which the next line builds into a
        // running activity.
        Navigator.addAndOpenSection(home, "flipboard/user%2F2001", "profile", "Ada Lindqvist", "flipboard", null, "test");
        Activity profile = Robolectric.buildActivity(SectionActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View count = shownText(profile, "Magazines");
        ((View) count.getParent().getParent()).performClick();
        Intent started = shadowOf(profile).getNextStartedActivity();
        Activity magazines = Robolectric.buildActivity(GenericFragmentActivity.class, started).setup().get();
        // The lookup is the check itself: it only returns once the magazine's title is shown
        // inside the visible window.
        shownText(magazines, "Tech Weekly");
    }

    /** The profile shows the sections the user follows below its header. */
    @Test
    public void theProfileShowsTheFollowedSections() {
        Activity profile = Robolectric.buildActivity(ProfileActivity.class, new Intent(home, ProfileActivity.class)).setup().get();
        RecyclerView grid = profile.findViewById(R.id.toc_recyclerview);
        // Polls until the grid is shown and has bound at least one child, since the followed
        // sections only appear after idling.
        FirstRunDriver.idleUntil("the followed sections", () -> grid.isShown() && grid.getChildCount() > 0);
        // The grid is taller than its first cell, so it is not squeezed to a single row, and that
        // first cell is at least partly inside the visible window.
        assertTrue(grid.getHeight() > grid.getChildAt(0).getHeight());
        assertTrue(grid.getChildAt(0).getGlobalVisibleRect(new Rect()));
    }

    /** The search screen lists the trending searches under their header, in view. */
    @Test
    public void searchListsTheTrendingSearches() {
        Activity search = Robolectric.buildActivity(SearchPhoneActivity.class, new Intent(home, SearchPhoneActivity.class)).setup().get();
        shownText(search, search.getString(R.string.trending_searches));
        shownText(search, "river park");
    }

    /** Waits until a view of the screen shows the text within the screen, and returns it. */
    private static View shownText(Activity screen, String text) {
        View root = screen.getWindow().getDecorView();
        // The lambda below writes its match into this one-element array so the method can return
        // it after the wait.
        View[] found = new View[1];
        // A view counts only if it is a shown TextView with exactly this text and a non-empty
        // visible rectangle, so text that is laid out but clipped out of view keeps the wait
        // going.
        FirstRunDriver.idleUntil("'" + text + "' on " + screen.getClass().getSimpleName(), () -> (found[0] = FirstRunDriver.find(root,
                v -> v instanceof TextView && v.isShown() && text.contentEquals(((TextView) v).getText())
                        && v.getGlobalVisibleRect(new Rect()))) != null);
        return found[0];
    }
}
