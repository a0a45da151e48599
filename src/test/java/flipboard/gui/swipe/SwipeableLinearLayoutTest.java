/*
 * Tests SwipeableLinearLayout by sending made-up touch sequences to a child added through
 * addSwipeableView. layoutWith gives the child a callback with a fixed canSwipe answer and an
 * onSwiped that records the view in the swiped list. It then attaches the layout to an activity
 * window. drag sends down, move and up events, then advances the main looper by two seconds so
 * that any animation has ended before the assertions.
 */
package flipboard.gui.swipe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // a widget test: the plain framework Application is enough
public class SwipeableLinearLayoutTest {

    /**
     * Collects every onSwiped across all layouts a test builds, so one test can check several
     * children against one list.
     */
    private final List<View> swiped = new ArrayList<>();

    private SwipeableLinearLayout layoutWith(View child, boolean canSwipe) {
        SwipeableLinearLayout layout = new SwipeableLinearLayout(RuntimeEnvironment.getApplication());
        // Swiping is checked through the callback given here, never through the layout directly.
        layout.addSwipeableView(child, new SwipeTouchListener.SwipeCallback() {
            @Override
            public boolean canSwipe() {
                return canSwipe;
            }

            @Override
            public void onSwiped(View view) {
                swiped.add(view);
            }
        });
        // attached to a window, so that the view's animations run
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Fixes the layout at 400 by 200 pixels, which makes half the width 200 for the drag
        // distances the tests use.
        activity.setContentView(layout, new ViewGroup.LayoutParams(400, 200));
        // Idling runs the pending layout pass so the child has its size before any touch arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return layout;
    }

    private static void drag(View view, float fromX, float toX) {
        // All three events share one down time; the move and up come 1 and 2 seconds later, so the
        // gesture is slow rather than a fling.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, toX, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, toX, 10, 0));
        // Two seconds of looper time let the swipe-away and reset animations finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void dragPastHalfTheWidthSwipesTheChildAwayAndResetsIt() {
        View child = new View(RuntimeEnvironment.getApplication());
        SwipeableLinearLayout layout = layoutWith(child, true);
        assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
        // The drag covers 290 pixels (10 to 300), more than half the 400-pixel width, so the child
        // counts as swiped.
        drag(child, 10, 300);
        assertEquals(1, swiped.size());
        assertEquals(child, swiped.get(0));
        // After onSwiped the child is back at translation 0 and alpha 1, ready to be shown again.
        assertEquals(0f, child.getTranslationX(), 0f);
        assertEquals(1f, child.getAlpha(), 0f);
    }

    @Test
    public void shortDragOrUnswipeableChildStays() {
        View child = new View(RuntimeEnvironment.getApplication());
        layoutWith(child, true);
        // The drag covers only 90 pixels (10 to 100), less than half the width, so no swipe is
        // expected.
        drag(child, 10, 100);
        View fixed = new View(RuntimeEnvironment.getApplication());
        layoutWith(fixed, false);
        // The same 290-pixel drag as the swiping test is refused because this callback's canSwipe
        // answers false.
        drag(fixed, 10, 300);
        assertFalse(swiped.contains(child));
        assertFalse(swiped.contains(fixed));
        // A refused drag must also leave the child where it was.
        assertEquals(0f, fixed.getTranslationX(), 0f);
    }

    @Test
    public void nullCallbackAddsThePlainView() {
        SwipeableLinearLayout layout = new SwipeableLinearLayout(RuntimeEnvironment.getApplication());
        View child = new View(RuntimeEnvironment.getApplication());
        // A null callback still adds the child, but it gets no touch listener.
        layout.addSwipeableView(child, null);
        assertEquals(child, layout.getChildAt(0));
        assertNull(shadowOf(child).getOnTouchListener());
    }
}
