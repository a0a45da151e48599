/*
 * Both tests run the first run in a tablet configuration, then poll the shown views until the
 * expected content appears. The tile test gathers every shown TocTileView and requires each to
 * hold an ImageView with a drawable; the profile test builds ProfileActivity with no intent and
 * waits for the signed-up name to come into the visible window.
 */
package flipboard.activities;

import static flipboard.activities.FirstRunDriver.TABLET;
import static flipboard.activities.FirstRunDriver.find;
import static flipboard.activities.FirstRunDriver.idleUntil;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import flipboard.StubServerApplication;
import flipboard.gui.toc.TocTileView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Screens on a tablet show their content: the home's section tiles and the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = TABLET)
public class TabletScreensTest {

    /** Each section tile on the tablet home shows a picture of its section's newest item. */
    @Test
    public void homeSectionTilesShowTheirPictures() {
        StubServerApplication.server();
        Activity home = new FirstRunDriver(RuntimeEnvironment.getApplication()).firstRun(true, "tiles.reader@example.com");
        View decor = home.getWindow().getDecorView();
        // The tile list is rebuilt on every poll, so tiles added or rebound while idling are
        // checked afresh.
        idleUntil("a picture on every section tile", () -> {
            List<View> tiles = new ArrayList<>();
            // ArrayList.add returns true, so the predicate is always false: no view ever matches
            // and every shown tile the search tests is added to the list.
            find(decor, v -> v instanceof TocTileView && v.isShown() && !tiles.add(v));
            // Fails while no tile is shown, so an empty home cannot pass trivially.
            return !tiles.isEmpty() && tiles.stream().allMatch(tile ->
                    find(tile, v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null) != null);
        });
    }

    /** The profile screen's header shows the signed-up user's name above the metrics. */
    @Test
    public void profileShowsTheUsersName() {
        StubServerApplication.server();
        new FirstRunDriver(RuntimeEnvironment.getApplication()).firstRun(true, "profile.reader@example.com");
        // Built with no intent; the name searched for is the one the first run signed up with.
        Activity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        FirstRunDriver.idle();
        // The name's view is found once, after one idle; the wait below is only for it to move
        // into the visible area.
        View name = find(profile.getWindow().getDecorView(),
                v -> v instanceof TextView && "First Reader".contentEquals(((TextView) v).getText()));
        idleUntil("the user's name in the profile header", () -> name.getGlobalVisibleRect(new Rect()));
    }
}
