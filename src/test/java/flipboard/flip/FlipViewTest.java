/*
 * Runs FlipView on a plain Activity with Pages, a four-page adapter whose pages are TextViews
 * reading "page N", measured and laid out at 400 by 800. The tests jump with setCurrentItem and
 * flipToItem, and imitate a finger with synthetic MotionEvents followed by idling the main looper
 * so the flip settles before the current page is read.
 */
package flipboard.flip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** J4: a section's items are read as pages turned by a drag or by a jump to an item. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlipViewTest {

    /**
     * Pages are made on demand and added to the container; since the object returned is the page
     * view itself, isViewFromObject matches by identity and destroyItem removes that view.
     */
    static class Pages extends FlipAdapter {
        @Override public int getCount() { return 4; }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            TextView page = new TextView(container.getContext());
            page.setText("page " + position);
            container.addView(page);
            return page;
        }

        @Override public void destroyItem(ViewGroup container, Object object) { container.removeView((View) object); }

        @Override public boolean isViewFromObject(View view, Object object) { return view == object; }
    }

    private FlipView shownFlipView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlipView flipView = new FlipView(activity);
        activity.setContentView(flipView);
        flipView.setAdapter(new Pages());
        // An exact measure and layout give the view its size without a real layout pass, so the
        // drag's coordinates fall inside its 400 by 800 area.
        flipView.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        flipView.layout(0, 0, 400, 800);
        return flipView;
    }

    private static String text(View page) {
        return ((TextView) page).getText().toString();
    }

    @Test
    public void aJumpShowsTheItemAndAnIndexOutsideThePagesIsRefused() {
        FlipView flipView = shownFlipView();
        assertEquals(0, flipView.getCurrentItem());
        flipView.setCurrentItem(2);
        assertEquals(2, flipView.getCurrentItem());
        assertEquals("page 2", text(flipView.getCurrentView()));
        try {
            // With a count of 4 the pages are 0 to 3, so 4 is one past the end; the jump must
            // throw and leave the current item at 2.
            flipView.flipToItem(4, false);
            fail();
        } catch (IndexOutOfBoundsException expected) {
            assertEquals(2, flipView.getCurrentItem());
        }
    }

    @Test
    public void aDragPastTheMiddleTurnsToTheNextPageAndTheLastPageFallsBack() {
        FlipView flipView = shownFlipView();
        // From page 0 the drag turns to page 1.
        drag(flipView);
        assertEquals(1, flipView.getCurrentItem());
        assertEquals("page 1", text(flipView.getCurrentView()));

        // Page 3 is the last, so a drag has no next page to turn to and falls back to 3.
        flipView.setCurrentItem(3);
        drag(flipView);
        assertEquals(3, flipView.getCurrentItem());
    }

    /** A slow drag from the bottom edge to the top (pages turn vertically), as a reader turns a page. */
    private static void drag(FlipView flipView) {
        // One time base for all events, so their times advance evenly from the down event.
        long t = SystemClock.uptimeMillis();
        float x = 200;
        dispatch(flipView, MotionEvent.ACTION_DOWN, t, x, 790);
        for (int i = 1; i <= 20; i++) {
            // Twenty moves 50 ms apart, each 39 pixels higher: y goes 751, 712 and so on to 790 −
            // 20 × 39 = 10, past the middle at 400, over 1000 ms.
            dispatch(flipView, MotionEvent.ACTION_MOVE, t + i * 50, x, 790 - i * 39);
        }
        // The finger lifts at 1100 ms at y 10, the same point as the last move.
        dispatch(flipView, MotionEvent.ACTION_UP, t + 1100, x, 10);
        // Runs the main looper's tasks due within the next two seconds, so the turn or fall-back
        // animation has ended before the test reads the page.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
    }

    private static void dispatch(FlipView flipView, int action, long time, float x, float y) {
        // Each event gets its own time as both down time and event time, with no meta state; it is
        // recycled once the view has handled it.
        MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
        flipView.dispatchTouchEvent(event);
        event.recycle();
    }
}
