/*
 * A ViewPager that treats a failing touch-intercept check as not intercepting, and treats a flip
 * page with scrolling off as unscrollable so swipes over it can change pages.
 */
package flipboard.gui.personal;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import flipboard.app.flip.FlipPage;

public class FLViewPager extends ViewPager {
    public FLViewPager(Context context) {
        super(context);
    }

    public FLViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    protected final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // flip pages that don't allow scrolling are never scrolled
        if (v instanceof FlipPage) {
            FlipPage container = (FlipPage) v;
            // Reporting false means the page and its children are not treated as scrollable, so
            // the pager itself may take the swipe.
            return container.scrollEnabled ? super.canScroll(v, checkV, dx, x, y) : false;
        } else {
            return super.canScroll(v, checkV, dx, x, y);
        }
    }
}
