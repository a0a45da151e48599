/*
 * Runs a ViewPager whose programmatic page changes can be slowed to a fixed 1500 ms. During such a
 * change all touch is locked until the pager reports idle, and an optional callback runs at that
 * point. A CarouselScroller installed by reflection applies the duration override, and an ease-out
 * quintic curve shapes every scroll it runs. setScrollEnabled separately gates user drags, while
 * touchEnabled gates all touch during a programmatic move.
 */
package flipboard.gui

import android.content.Context
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.Interpolator
import android.widget.Scroller

class HomeCarouselViewPager(
        context: Context, attrs: AttributeSet? = null) : android.support.v4.view.ViewPager(context, attrs) {
    private val interpolator: Interpolator = OutQuintInterpolator
    /**
     * A value of -1 means no override. Any other value is the duration in milliseconds that
     * CarouselScroller forces.
     */
    private var scrollDurationOverride = -1
    private var touchEnabled = true
    private var scrollEnabled = true
    /**
     * Callback waiting for the next idle state; at most one is held at a time.
     */
    private var pendingAction: (() -> Unit)? = null

    init {
        try {
            // Reflectively replaces the declared field named mScroller with a CarouselScroller. If the
            // field is missing or can't be set, the exception is swallowed and default scrolling
            // stays.
            val scrollerField = android.support.v4.view.ViewPager::class.java.getDeclaredField("mScroller")
            scrollerField.isAccessible = true
            val scroller = CarouselScroller(context, interpolator)
            scrollerField.set(this, scroller)
        } catch (e: NoSuchFieldException) {
        } catch (e: IllegalArgumentException) {
        } catch (e: IllegalAccessException) {
        }
        addOnPageChangeListener(object : android.support.v4.view.ViewPager.SimpleOnPageChangeListener() {
            override fun onPageScrollStateChanged(state: Int) {
                // The duration override and the touch lock are cleared only when the idle state is
                // reported. The pending action is cleared before it runs, so it fires at most
                // once.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    scrollDurationOverride = -1
                    touchEnabled = true
                    val action = pendingAction
                    pendingAction = null
                    action?.invoke()
                }

            }
        })
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollEnabled = enabled
    }

    /**
     * Returning false means the pager never leaves a drag to a scrollable child, so horizontal
     * gestures over children move the pager.
     */
    override fun canScroll(view: View, checkV: Boolean, dx: Int, x: Int, y: Int): Boolean {
        return false
    }

    /**
     * Blocks every touch, including taps on pages, while a move started by setCurrentItemWithDelay
     * is running.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        return touchEnabled && super.dispatchTouchEvent(ev)
    }

    /**
     * scrollEnabled only stops the pager from taking drags. Unlike touchEnabled, it still lets
     * children receive events.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        return scrollEnabled && super.onTouchEvent(ev)
    }

    /**
     * @param delay The delay before animating to the new item.
     */
    fun setCurrentItemWithDelay(item: Int, delay: Long = 0L, action: (() -> Unit)? = null) {
        // If the pager is already on the item, the action runs at once and no lock is set.
        if (currentItem == item) {
            action?.invoke()
        } else {
            // The lock and the 1500 ms override are set before any delay, so touch stays blocked
            // through the wait as well. A still-pending action from an earlier call runs now
            // before it is replaced, so it is not dropped.
            scrollDurationOverride = 1500
            touchEnabled = false
            pendingAction?.invoke()
            pendingAction = action
            if (delay > 0L) {
                postDelayed({ setCurrentItem(item) }, delay)
            } else {
                setCurrentItem(item)
            }
        }
    }

    private inner class CarouselScroller(context: Context, interpolator: Interpolator) : Scroller(context, interpolator) {
        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int) {
            // Both overloads swap in the override when one is set. Otherwise the default duration,
            // or the caller's duration, stands.
            if (scrollDurationOverride != -1) {
                super.startScroll(startX, startY, dx, dy, scrollDurationOverride)
            } else {
                super.startScroll(startX, startY, dx, dy)
            }
        }

        override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
            super.startScroll(startX, startY, dx, dy, if (scrollDurationOverride != -1) scrollDurationOverride else duration)
        }
    }

    /**
     * Computes f(x) = (x-1)^5 + 1. For x = 0 this gives 0, for x = 0.5 it gives 1 - 0.03125 =
     * 0.96875, and for x = 1 it gives 1. Most of the movement therefore happens early and the end
     * is slow.
     */
    private object OutQuintInterpolator : Interpolator {
        override fun getInterpolation(input: Float): Float {
            var t = input
            t -= 1.0f
            return t * (t * t * t * t) + 1.0f
        }
    }
}
