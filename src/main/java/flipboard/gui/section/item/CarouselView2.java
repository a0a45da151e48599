/*
 * Horizontal pager that shows a looping carousel of section cards and advances it on its own.
 * setCardSections wraps the list with a copy of the last section in front and the first at the
 * end. The idle-scroll listener jumps from those copies to the matching real page, and
 * autoScrollRunnable steps currentPosition every 5 seconds. Auto scroll starts on attach, after a
 * temporary detach and after a touch, and stops on detach or while touching; a scroller swapped in
 * through reflection slows each page animation.
 */
package flipboard.gui.section.item;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import flipboard.gui.CarouselCardPagerAdapter;
import flipboard.model.ConfigSection;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public final class CarouselView2 extends ViewPager {
    /**
     * Index of the page being shown, starting at 1, the first real card after the leading copy;
     * the runnable and the idle handler both update it.
     */
    int currentPosition = 1;
    Runnable autoScrollRunnable = new Runnable() {
        @Override
        public void run() {
            // The increment may land on the trailing copy; once scrolling settles, the idle
            // handler moves it back to page 1.
            CarouselView2.this.currentPosition++;
            CarouselView2.this.setCurrentItem(CarouselView2.this.currentPosition, true);
            CarouselView2.this.postDelayed(CarouselView2.this.autoScrollRunnable, 5000L);
        }
    };
    int pageCount;

    public CarouselView2(Context context) {
        super(context);
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int pos) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The first and last pages are copies; jump to the matching real page once scrolling stops
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    int currentPos = CarouselView2.this.getCurrentItem();
                    // Example: three sections A, B, C pad to five pages C, A, B, C, A, so
                    // pageCount is 5 and lastPos is 3, the last real page; settling on page 4
                    // jumps to 1 and settling on page 0 jumps to 3.
                    int lastPos = CarouselView2.this.pageCount -2;
                    if (currentPos == 0) {
                        CarouselView2.this.setCurrentItem(lastPos, false);
                        CarouselView2.this.currentPosition = lastPos;
                    } else if (currentPos > lastPos) {
                        CarouselView2.this.setCurrentItem(1, false);
                        CarouselView2.this.currentPosition = 1;
                    } else {
                        CarouselView2.this.currentPosition = CarouselView2.this.getCurrentItem();
                    }
                }
            }
        });
        try {
            // ViewPager's private scroller is swapped through reflection; if either field is
            // missing, the exception is only printed and the default scroller stays.
            Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            Interpolator interpolator = (Interpolator) interpolatorField.get(null);

            CarouselScroller scroller = new CarouselScroller(getContext(), interpolator);
            // Triples each scroll duration, so a 250 ms page change takes 750 ms.
            scroller.speedFactor = 3.0d;
            scrollerField.set(this, scroller);
        } catch (NoSuchFieldException ex) {
            ex.printStackTrace();
        } catch (IllegalAccessException ex) {
            ex.printStackTrace();
        }
    }

    public final void setCardSections(List<ConfigSection> list) {
        // Pad with the last section in front and the first at the end so the carousel can wrap around
        List sectionsClone = new ArrayList(list.size() + 2);
        sectionsClone.addAll(list);
        // An empty list makes get(0) throw IndexOutOfBoundsException.
        sectionsClone.add(list.get(0));
        sectionsClone.add(0, list.get(list.size() -1));
        CarouselCardPagerAdapter adapter = new CarouselCardPagerAdapter(getContext(), sectionsClone);
        setAdapter(adapter);
        // pageCount stays 0 until this runs, which keeps startAutoScroll from posting anything.
        pageCount =getAdapter().getCount();
    }

    public final void startAutoScroll(long delay) {
        // Removing any pending runnable first keeps repeated starts from queueing two auto-scroll
        // loops.
        stopAutoScroll();
        if (pageCount > 0) {
            setCurrentItem(currentPosition);
            postDelayed(autoScrollRunnable, delay);
        }
    }

    public final void stopAutoScroll() {
        removeCallbacks(autoScrollRunnable);
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAutoScroll(2000L);
    }

    @Override
    public final void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        stopAutoScroll();
    }

    @Override
    public final void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        startAutoScroll(2000L);
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAutoScroll();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        // Touching pauses auto scroll, and it starts again 5 seconds after the finger is lifted.
        // ACTION_CANCEL starts it again the same way.
        if ((action == MotionEvent.ACTION_DOWN) || (action == MotionEvent.ACTION_MOVE)) {
            stopAutoScroll();
        } else if ((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) {
            startAutoScroll(5000L);
        }

        return super.onTouchEvent(ev);
    }

    public static final class CarouselScroller extends Scroller {
        double speedFactor = 1.0d;

        public CarouselScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * speedFactor));
        }
    }
}
