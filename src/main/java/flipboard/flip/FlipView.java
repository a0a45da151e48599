/*
 * Shows the pages of a FlipAdapter as stacked PageView children that turn through an angle from
 * zero (flat) to FlipMath.MAX_ANGLE (turned over), with optional head and tail views before the
 * first and after the last page. onInterceptTouchEvent claims a drag, onTouchEvent turns
 * currentPageView by an angle taken from the finger distance, and completeFlip animates the page
 * to zero or MAX_ANGLE and moves currentIndex. applyCurrentIndex is the one place that sets
 * currentIndex, currentData and currentPageView; preloadAdjacentPages and recycleDistantPages then
 * keep in pageItems only the pages within offscreenPageLimit of it. Live pages point to the
 * following one through nextPage, and updateDrawingOrder rebuilds childDrawingOrder when pages are
 * created or recycled and when the index moves. Adapter changes arrive through dataSetObserver,
 * and flip state, page selection and scroll progress go out to copy-on-write listener lists.
 */
package flipboard.flip;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list view that turns objects inside data sets.
 */
public class FlipView extends FrameLayout implements ItemBundle {
    // Animation variables.
    private boolean flipping, turningForward;
    /**
     * Set by completeFlip and cleared by the next ACTION_DOWN; while true, onTouchEvent drops
     * events and onInterceptTouchEvent ignores everything but a new down, so a page that is
     * settling cannot be grabbed again.
     */
    private boolean settling;
    private float touchSlop;
    /**
     * Where the current gesture went down; both the turn direction and the touch-slop test in
     * onInterceptTouchEvent are measured from here.
     */
    private float downX, downY;
    /**
     * Reference point for the drag distance in onTouchEvent; set when the flip starts and moved to
     * the finger whenever the computed angle had to be clamped.
     */
    private float lastX, lastY;
    private VelocityTracker velocityTracker;
    /**
     * Below this speed completeFlip ignores velocity and settles the page by its angle alone.
     */
    private int minFlingVelocity;
    /**
     * Speed in pixels per second (getVelocity uses 1000 ms units) above which onTouchEvent
     * finishes the flip at once; 3000 scaled by density, so 6000 at density 2.
     */
    private int flingThreshold;
    /**
     * Page topAngle when the drag took over, or the clamped angle after an overshoot; onTouchEvent
     * adds the drag angle to it.
     */
    private float startAngle;
    private boolean blockParentTouches;
    /**
     * Bound on how far a drag may move the head or the last page: after logarithmic damping,
     * onTouchEvent keeps the head at or above it and the page before the tail at or below it.
     */
    public double overscrollLimit = FlipMath.MAX_ANGLE / 2.25;

    // Notifies user of changes to this view.
    public static interface FlipStateListener {
        public void onFlipStateChanged(FlipState newState);
    }

    public static interface PageChangeListener {
        /**
         * Fired by applyCurrentIndex when the index changes to a real page; byUser is true from
         * touch flips and false from setAdapter, adapter changes and flipToItem.
         */
        public void onPageSelected(int position, boolean byUser);
    }

    public static interface PageScrollListener {
        /**
         * normalizedProgress runs from 0 to 1 between fromPage and toPage; it is sent during
         * drags, by the settle and stagger animations, and as 1.0 from setCurrentItem.
         */
        public void onPageScroll(float normalizedProgress, int fromPage, int toPage);
    }

    public static interface PageAdapter {}

    /**
     * Receives the angle while the head view, or the page before the tail, is being pulled,
     * measured so that zero is the resting position.
     */
    public static interface PageDragListener {
        /** From zero to {@link FlipMath#MAX_ANGLE}. */
        public void onDrag(float pageAngle);
        /**
         * Called on ACTION_UP with the last angle, measured the same way as in onDrag.
         */
        public void onRelease(float pageAngle);
    }

    /**
     * Shared by the animator of every page added through addPage; when a settle or stagger
     * animation ends it moves the view to IDLE and recycles pages that stayed alive only because
     * they were animating.
     */
    private Animator.AnimatorListener animationEndListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            // A new drag has already taken over, so the end of an old animation must not report
            // IDLE.
            if (flipState.equals(FlipState.FLIPPING)) {
                return;
            }
            // Only fire state change events when all page animations are done.
            for (int i = 0; i < getChildCount(); i++) {
                final PageView page = (PageView) getChildAt(i);
                // The animator that just ended is left out of the check; any other one still
                // running defers IDLE to its own end callback.
                if (page.animator != animation && page.animator.isRunning()) return;
            }
            setFlipState(FlipState.IDLE);
            // recyclePage skips animating pages, so distant pages are cleaned up here once motion
            // stops.
            recycleDistantPages();
        }
    };

    // Page orientation.
    public enum Orientation {
        HORIZONTAL,
        VERTICAL
    };
    /**
     * Picks the axis for touch, key and velocity handling and for new pages; setOrientation pushes
     * changes to existing children.
     */
    private Orientation orientation = Orientation.VERTICAL;

    // Properties.
    private int offscreenPageLimit = 1;
    /**
     * These lists are replaced, never changed in place, so a listener added or removed during a
     * notification loop does not disturb that loop.
     */
    private List<PageChangeListener> pageChangeListeners = Collections.emptyList();
    private List<FlipStateListener> flipStateListeners = Collections.emptyList();
    private List<PageScrollListener> pageScrollListeners = Collections.emptyList();

    // Pages.
    FlipAdapter adapter;
    /**
     * Only tested for null in getFullyVisibleIndex.
     */
    public PageAdapter listener;
    /** Index of the current page; -1 while the head view is current, -2 without pages. */
    int currentIndex;
    /**
     * Optional extra pages around the adapter's pages; they are never in pageItems, findPageView
     * skips them, and they are reached through nextPage links and the head/tail checks.
     */
    private PageView headView, tailView;
    private PageDragListener headListener, tailListener;
    /**
     * The page the user turns: headView while currentIndex is -1, null at -2, otherwise the view
     * for currentData.
     */
    private PageView currentPageView;
    /**
     * Adapter object of the current page, used by onChanged to ask the adapter where the current
     * page moved.
     */
    Object currentData;
    /**
     * Position to adapter object for instantiated pages only; positions outside the offscreen
     * window are absent, so every lookup must allow null.
     */
    SparseArray<Object> pageItems = new SparseArray<Object>();
    /**
     * Adapter count cached by setAdapter and onChanged; range checks for flipping, keys and
     * preloading use it.
     */
    int pageCount;
    /**
     * Drawing slot to child index, built by updateDrawingOrder and read back one slot at a time by
     * getChildDrawingOrder.
     */
    private SparseIntArray childDrawingOrder = new SparseIntArray();

    // Flags.
    FlipState flipState = FlipState.IDLE;
    /**
     * FLIPPING is set when onInterceptTouchEvent claims a drag, ANIMATING when completeFlip or a
     * smooth flipToItem starts animators, and IDLE when no animation was needed or
     * animationEndListener finds the page animators stopped.
     */
    public enum FlipState {
        FLIPPING, // User is dragging a page.
        ANIMATING, // A page animating due to user interaction.
        IDLE // The view is not moving.
    }

    /**
     * Reconciles live pages with the adapter after a change: re-keys or destroys each instantiated
     * page, clamps or follows the current page, refreshes the offscreen window, then relinks the
     * pages and lays them flat or turned.
     */
    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Captured before pageCount is overwritten because the loop below walks the old
            // positions.
            final int oldPageCount = pageCount;
            final int newPageCount = adapter.getCount();

            // Recycle invalid pages, and update any pages that changed location.
            SparseArray<Object> newPageItems = new SparseArray<Object>();
            for (int i = 0; i < oldPageCount; i++) {
                Object item = pageItems.get(i);
                if (item == null) continue;
                int newItemPosition = adapter.getItemPosition(item);
                // Items reported as -2 are destroyed. Items reported as -1 keep their position.
                // Every other item is re-keyed under its new position.
                if (newItemPosition == FlipAdapter.POSITION_NONE) {
                    adapter.destroyPage(FlipView.this, item);
                    pageItems.remove(i);
                } else {
                    newPageItems.put(newItemPosition == FlipAdapter.POSITION_UNCHANGED ? i : newItemPosition, item);
                }
            }
            pageItems = newPageItems;
            pageCount = newPageCount;

            // A null currentData, meaning no current page, is handled like a removed item.
            final int currentPosition = currentData == null ? FlipAdapter.POSITION_NONE
                    : adapter.getItemPosition(currentData);
            final int newPosition;
            // Example: currentIndex 7 with a new count of 5 gives 4; with a new count of 0 it
            // gives -1, which applyCurrentIndex treats as the head position.
            if (currentPosition == FlipAdapter.POSITION_NONE || currentPosition == FlipAdapter.POSITION_UNCHANGED) {
                newPosition = Math.min(currentIndex, pageCount - 1); // Keep the current index in range.
            } else {
                newPosition = currentPosition; // Update data.
            }
            // Must run before recycling and preloading, since both measure their window from
            // currentIndex.
            applyCurrentIndex(newPosition, false);
            recycleDistantPages();
            preloadAdjacentPages();

            // Rearrange the page views.
            PageView lastPageView = null;
            // Walks positions in order, chaining each found page to the previous found one so gaps
            // in pageItems are bridged; pages before currentIndex rest turned at MAX_ANGLE and the
            // rest lie flat.
            for (int i = 0; i <= pageCount; i++) {
                Object item = pageItems.get(i);
                PageView pageView = findPageView(item);
                if (pageView != null) {
                    if (lastPageView != null) {
                        lastPageView.nextPage = pageView;
                    }
                    if (i < currentIndex) {
                        pageView.setEndAngle(FlipMath.MAX_ANGLE);
                    } else {
                        pageView.setEndAngle(0);
                    }
                    lastPageView = pageView;
                }
            }
        }

        @Override
        public void onInvalidated() {
            // Drops the adapter: its pages are destroyed and the index goes to -2.
            setAdapter(null);
        }
    };

    public FlipView(Context context) {
        super(context);
        init();
    }

    public FlipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Enables custom drawing order so getChildDrawingOrder is consulted, and reads the platform
     * touch slop and minimum fling speed scaled for this display.
     */
    private void init() {
        setChildrenDrawingOrderEnabled(true);
        ViewConfiguration vc = ViewConfiguration.get(getContext());
        minFlingVelocity = vc.getScaledMinimumFlingVelocity();
        touchSlop = vc.getScaledTouchSlop();
        flingThreshold = (int) (getResources().getDisplayMetrics().density * 3000f);
    }

    /**
     * Saves the parent state and, if an adapter is set, its class name and currentIndex under the
     * keys that onRestoreInstanceState reads back.
     */
    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle parcelable = new Bundle();
        parcelable.putParcelable("super", super.onSaveInstanceState());
        if (adapter != null) {
            parcelable.putParcelable("adapter", null);
            parcelable.putString("adapterClass", adapter.getClass().getName());
            parcelable.putInt("currentIndex", currentIndex);
        }
        return parcelable;
    }

    /**
     * Restores the index only when an adapter is already set, its class name matches the saved one
     * and the saved index lies within the current pageCount; otherwise only the parent state comes
     * back.
     */
    @Override
    protected void onRestoreInstanceState(Parcelable parcelable) {
        Bundle data = (Bundle) parcelable;
        super.onRestoreInstanceState(data.getParcelable("super"));
        if (adapter != null) {
            String adapterClazz = data.getString("adapterClass");
            if (adapter.getClass().getName().equals(adapterClazz)) {
                data.getParcelable("adapter");
                getClass().getClassLoader();
                int position = data.getInt("currentIndex");
                if (position >= 0 && position < pageCount) {
                    setCurrentItem(position);
                }
            }
        }
    }

    /**
     * The VelocityTracker exists only between attach and detach, and the touch handlers rely on
     * it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        velocityTracker = VelocityTracker.obtain();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        velocityTracker.recycle();
    }

    /**
     * When true, onInterceptTouchEvent asks the parent not to intercept while the view is past its
     * first page or still moving.
     */
    public void setBlockParentTouchesAfterFirstPage(boolean block) {
        blockParentTouches = block;
    }

    /**
     * Sort the pages in this view for drawing.
     * {@link #getChildDrawingOrder(int, int)} uses the indexes calculated here.
     */
    final void updateDrawingOrder() {
        // Resulting slot order, e.g. with a head view, live pages 0 to 4 and page 2 covering the
        // middle: head, 0, 1, 4, 3, 2, so later slots draw over earlier ones.
        int index = 0;
        boolean changed = false;
        // The pivot is the page covering the middle angle, which during a drag can differ from
        // currentIndex.
        int currentPageIndex = getFullyVisibleIndex();
        childDrawingOrder.clear();

        // Find the head (if visible).
        if (headView != null) {
            int headIndex = indexOfChild(headView);
            if (headIndex != childDrawingOrder.get(index)) {
                changed = true;
                childDrawingOrder.put(index, headIndex);
            }
            index++;
        }

        // Find the tail (if visible).
        if (tailView != null) {
            int tailIndex = indexOfChild(tailView);
            if (tailIndex != childDrawingOrder.get(index)) {
                changed = true;
                childDrawingOrder.put(index, tailIndex);
            }
            index++;
        }

        // Draw the pages supposed to be on top.
        for (int i = 0; i < currentPageIndex; i++) {
            if (pageItems.get(i) == null) continue;
            View pageView = findPageView(pageItems.get(i));
            int pageIndex = indexOfChild(pageView);
            if (pageIndex != childDrawingOrder.get(index)) {
                changed = true;
                childDrawingOrder.put(index, pageIndex);
            }
            index++;
        }

        // Draw the pages supposed to be below.
        for (int i = pageCount - 1; i > currentPageIndex; i--) {
            if (pageItems.get(i) == null) continue;
            View pageView = findPageView(pageItems.get(i));
            int pageIndex = indexOfChild(pageView);
            if (pageIndex != childDrawingOrder.get(index)) {
                changed = true;
                childDrawingOrder.put(index, pageIndex);
            }
            index++;
        }

        // Finally, draw the current page in between so it's fully visible.
        int pageIndex = indexOfChild(findPageView(pageItems.get(currentPageIndex)));
        if (pageIndex != childDrawingOrder.get(index)) {
            changed = true;
            childDrawingOrder.put(index, pageIndex);
        }
        index++;
        // Remove any stale entries.
        while (index < childDrawingOrder.size()) {
            childDrawingOrder.removeAt(index);
            changed = true;
            index++;
        }

        // Redraws only when some slot changed.
        if (changed) {
            invalidate();
        }
    }

    /**
     * Returns the child index stored for drawing slot i; a slot never filled yields 0, the
     * SparseIntArray default.
     */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        return childDrawingOrder.get(i);
    }

    /**
     * Reports this container as scrollable, so the framework delays children's pressed state until
     * it is clear the touch is not a drag.
     */
    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }

    /**
     * Scans live pages from position 0 and returns the first whose topAngle is at most half of
     * MAX_ANGLE while its bottomAngle is at least half, the page covering the middle; with none
     * found it falls back to currentIndex.
     */
    private int getFullyVisibleIndex() {
        for (int i = 0; i < pageCount; i++) {
            if (pageItems.get(i) == null) continue;
            PageView pageView = findPageView(pageItems.get(i));
            if (pageView != null && pageView.topAngle <= FlipMath.MAX_ANGLE / 2.0f &&
                    pageView.bottomAngle >= FlipMath.MAX_ANGLE / 2.0f) {
                return i;
            }
        }
        // The exception is only created, never thrown.
        if (listener != null) {
            new IllegalStateException("There was no full visible page in " + pageCount + " pages");
        }
        return currentIndex;
    }

    /**
     * On key release, up/down in vertical mode and left/right in horizontal mode move one page, as
     * a direct jump vertically and an animated flip horizontally; these keys are consumed even at
     * the ends, and other keys go to the parent.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (orientation == Orientation.VERTICAL) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                        if (currentIndex > 0) flipToItem(currentIndex - 1, false);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                        if (currentIndex < pageCount - 1) flipToItem(currentIndex + 1, false);
                        return true;
                }
            } else {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_DPAD_LEFT:
                        if (currentIndex > 0) flipToItem(currentIndex - 1, true);
                        return true;
                    case KeyEvent.KEYCODE_DPAD_RIGHT:
                        if (currentIndex < pageCount - 1) flipToItem(currentIndex + 1, true);
                        return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Decides whether a drag turns pages instead of being handled by the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Without an adapter or a current page the children keep the gesture.
        if (adapter == null || currentPageView == null) {
            return false;
        } else if (!isEnabled()) {
            // A disabled view swallows the gesture so its children get nothing.
            return true;
        } else if (pageCount <= 1 && tailView == null && headView == null) {
            return false;
        }

        // With blockParentTouches set, the parent is kept from intercepting once past the first
        // page or while a flip is in progress; a second pointer going down, or the flag being off,
        // lets it intercept again.
        boolean blockTouch = currentIndex > 0 || flipState != FlipState.IDLE;
        if (blockParentTouches && blockTouch && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        } else {
            getParent().requestDisallowInterceptTouchEvent(false);
        }

        // Prepare to track incoming events if there is no animation going on.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            settling = false;
            flipping = false;
            downX = event.getX();
            downY = event.getY();
            // Velocity is measured per gesture.
            velocityTracker.clear();
        } else if (!settling) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    velocityTracker.clear();
                    // A release before the drag became a flip still settles the current page,
                    // without fling velocity.
                    completeFlip(false);
                    return false;
                case MotionEvent.ACTION_CANCEL:
                    completeFlip(false); // Make sure we are never in an in between state.
                    return false;
            }

            switch (orientation) {
                case VERTICAL: {
                    turningForward = event.getY() < downY;
                    break;
                }
                case HORIZONTAL: {
                    turningForward = event.getX() < downX;
                    break;
                }
            }
            float diffX = Math.abs(event.getX() - downX);
            float diffY = Math.abs(event.getY() - downY);
            // A child under the touch that can still scroll in that direction keeps the gesture.
            boolean canChildScroll = canChildScroll(currentPageView, orientation == Orientation.VERTICAL,
                    orientation == Orientation.VERTICAL ? (int) (-diffY) : (int) (-diffX),
                    (int) event.getX(), (int) event.getY());
            switch (orientation) {
                case VERTICAL: {
                    // Example: with a slop of 16, a vertical move of 20 and a horizontal move of 5
                    // starts a flip unless a child under the finger can still scroll.
                    flipping = !canChildScroll && diffY > touchSlop && diffX < diffY;
                    break;
                }
                case HORIZONTAL: {
                    flipping = !canChildScroll && diffX > touchSlop && diffY < diffX;
                    break;
                }
            }
            if (flipping) {
                setFlipState(FlipState.FLIPPING);
                lastX = event.getX();
                lastY = event.getY();
                switch (orientation) {
                    case VERTICAL: {
                      turningForward = lastY < downY;
                      break;
                    }
                    case HORIZONTAL: {
                        turningForward = lastX < downX;
                        break;
                    }
                }
                // At the first page without a head view only a forward turn exists, and at the
                // last page without a tail only a backward one.
                if (currentIndex == 0 && headView == null) turningForward = true;
                else if (currentIndex == pageCount - 1 && tailView == null) turningForward = false;

                // Turning back means lowering the previous page, which lies turned at MAX_ANGLE;
                // e.g. on page 3 a downward drag makes page 2 current, and on page 0 with a head
                // view the head becomes current at -1.
                if (!turningForward) {
                    applyCurrentIndex(currentIndex - 1, true);
                }
                recycleDistantPages();
                preloadAdjacentPages();

                if (currentPageView != null) {
                    // A fresh page is first set to the resting angle matching the direction; a
                    // page still animating is stopped so the finger takes over from where it is.
                    if (!currentPageView.animated) {
                        currentPageView.setEndAngle(turningForward ? 0 : FlipMath.MAX_ANGLE);
                        currentPageView.animated = true;
                    } else {
                        currentPageView.animator.cancel();
                    }
                    // Drag angles in onTouchEvent are added to this starting angle.
                    startAngle = currentPageView.topAngle;
                }
                updateDrawingOrder();
            }
            velocityTracker.addMovement(event);
            // Returning true takes the rest of the gesture from the children.
            return flipping;
        }
        return false;
    }

    /**
     * Drives a claimed drag: each move turns currentPageView by an angle derived from the finger
     * distance, head and tail drags are damped and reported to their listeners, and release,
     * cancel or a very fast fling hand over to completeFlip.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (settling) return false;
        else if (!isEnabled()) return true;
        else if (!flipping) {
            onInterceptTouchEvent(event);
            return true;
        }
        velocityTracker.addMovement(event);

        float velocity = Math.abs(getVelocity());
        // A fling above flingThreshold ends the drag right away.
        if (velocity > flingThreshold) {
            completeFlip(true);
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP: {
                // The head is reported as MAX_ANGLE minus its angle so that its resting position
                // reads zero, like the tail.
                if (currentPageView == headView && headListener != null) {
                    headListener.onRelease(FlipMath.MAX_ANGLE - currentPageView.getEndAngle());
                } else if (currentPageView.nextPage == tailView && tailListener != null) {
                    tailListener.onRelease(currentPageView.getEndAngle());
                }
                completeFlip(true);
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                completeFlip(false);
                return false;
            }
        }

        // Here the angle is manipulated so it all starts from 0 to MAX_ANGLE, disregarding the drawing
        // orientation.
        boolean vertical = orientation == Orientation.VERTICAL;
        float distance = vertical ? event.getY() - lastY : event.getX() - lastX;
        float normalizedDistance = Math.abs(distance);
        int dimension = vertical ? getHeight() : getWidth();
        int halfDimension = dimension / 2;
        float quarterDimension = halfDimension / 2;
        float pageBeingDraggedPosition = vertical ? lastY : lastX;

        // The drag length of a full turn depends on where the drag started relative to the middle.
        double deep;
        // Example with a height of 1000: half 500, quarter 250; an upward drag from y 900 gives
        // 400, a downward drag from y 100 gives 400, any other gives 250.
        if (distance < 0 && pageBeingDraggedPosition > halfDimension) {
            deep = pageBeingDraggedPosition - halfDimension;
        } else if (distance > 0 && pageBeingDraggedPosition < halfDimension) {
            deep = halfDimension - pageBeingDraggedPosition;
        } else {
            deep = quarterDimension;
        }

        // With a height of 1000 the depth is at least 300.
        deep = Math.max(deep, dimension * 0.3f);
        // acos(1 - d/deep) yields radians from 0 to pi: no drag gives 0, d equal to deep gives
        // pi/2, and d of twice deep or more gives pi; e.g. deep 400 and d 200 give acos(0.5),
        // about 1.05.
        float angle = (float) Math.acos(FlipMath.clamp((float) (normalizedDistance / (deep * 2.0) * -2.0) + 1.0f,
                -1, 1));
        // Down or right drags turn the page back, so the angle is subtracted.
        if (distance > 0) {
            angle *= -1;
        }
        float endAngle = startAngle + angle;
        if (currentPageView == headView) {
            // The head stays near MAX_ANGLE: a raw angle 1 below it becomes about 0.69 below it,
            // and the result never drops under overscrollLimit.
            endAngle = (float) Math.max(overscrollLimit, FlipMath.MAX_ANGLE - Math.log1p(FlipMath.MAX_ANGLE - endAngle));
            if (headListener != null) {
                headListener.onDrag(FlipMath.MAX_ANGLE - endAngle);
            }
        } else if (currentPageView.nextPage == tailView) {
            // The page before the tail is held near zero the same way: a raw angle of 1 becomes
            // about 0.69, capped at overscrollLimit.
            endAngle = (float) Math.min(overscrollLimit, Math.log1p(endAngle));
            if (tailListener != null) {
                tailListener.onDrag(endAngle);
            }
        }
        if (endAngle < 0 || endAngle > FlipMath.MAX_ANGLE) {
            // Recalculate the start angle so the page is not stuck at zero or MAX_ANGLE, when the user
            // reverses the drag.
            endAngle = FlipMath.clamp(endAngle, 0, FlipMath.MAX_ANGLE);
            startAngle = endAngle;
            lastX = event.getX();
            lastY = event.getY();
        }

        // Notify page scroll listeners.
        for (PageScrollListener psl : pageScrollListeners) {
            // Progress counts toward the next page going forward and toward currentIndex going
            // back; e.g. an angle of a quarter of MAX_ANGLE gives 0.25 forward or 0.75 back.
            int secondPageIndex = turningForward ? currentIndex + 1 : currentIndex;
            psl.onPageScroll((turningForward ? endAngle : FlipMath.MAX_ANGLE - endAngle) / FlipMath.MAX_ANGLE,
                    currentIndex, secondPageIndex);
        }

        currentPageView.setEndAngle(endAngle);
        return true;
    }

    /**
     * Hit-tests from the topmost child down, shifting the point by this view's scroll and each
     * child's left and top, and returns true as soon as a child under the point, or this view
     * itself, can scroll by direction along the axis.
     */
    private static boolean canChildScroll(View view, boolean vertical, int direction, int x, int y) {
        if (view == null) {
            return false;
        } else {
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                int scrollX = view.getScrollX();
                int scrollY = view.getScrollY();
                for (int i = group.getChildCount() - 1; i >= 0; i--) {
                    View child = group.getChildAt(i);
                    if (x + scrollX >= child.getLeft() && x + scrollX < child.getRight() &&
                            y + scrollY >= child.getTop() && y + scrollY < child.getBottom() &&
                            canChildScroll(child, vertical, direction, x + scrollX - child.getLeft(),
                                    y + scrollY - child.getTop())) {
                        return true;
                    }
                }
            }
            return vertical ? ViewCompat.canScrollVertically(view, direction)
                    : ViewCompat.canScrollHorizontally(view, direction);
        }
    }

    /**
     * Decides where the current page comes to rest, animates it there, and moves currentIndex
     * forward when the page ends turned.
     */
    private void completeFlip(boolean animated) {
        settling = true;
        float velocity = getVelocity();
        float absVelocity = Math.abs(getVelocity());
        boolean moveBack; // Finishing at zero instead of MAX_ANGLE.
        // At or past the last page the page falls back flat; at the head with pages present it
        // finishes turned; a fast enough fling follows its sign, positive (down or right) meaning
        // back; otherwise the page goes to whichever end is nearer.
        if (currentIndex >= pageCount - 1) moveBack = true;
        else if (currentIndex == -1) moveBack = false;
        else if (animated && absVelocity > minFlingVelocity) moveBack = velocity > 0;
        else moveBack = currentPageView.topAngle < FlipMath.MAX_ANGLE / 2.0f;

        float newPageAngle = moveBack ? 0 : FlipMath.MAX_ANGLE;
        // No animator is started when the page already rests at the target angle.
        boolean animating = newPageAngle != currentPageView.topAngle;
        if (animating) {
            ObjectAnimator animator = currentPageView.animator;
            animator.setDuration(orientation == Orientation.VERTICAL ? 350 : 550);
            animator.setStartDelay(0);
            // A single value makes ObjectAnimator start from the page's current angle.
            animator.setFloatValues(newPageAngle);
            attachPageScrollUpdates(moveBack, animator, pageScrollListeners, currentIndex);
            animator.start();
            setFlipState(FlipState.ANIMATING);
        }
        // Ending turned means the next page is now current; e.g. a back drag from page 3 made page
        // 2 current, and releasing before page 2 passes the middle restores 3.
        if (!moveBack) {
            applyCurrentIndex(currentIndex + 1, true);
        }
        // With an animation running, IDLE comes later from animationEndListener.
        if (!animating) {
            setFlipState(FlipState.IDLE);
        }
    }

    /** For page scroll listeners. */
    private static void attachPageScrollUpdates(final boolean moveBack,
            final ObjectAnimator animator, final List<PageScrollListener> listeners,
            final int currentIndex) {
        // The page animator is reused, so update listeners from its previous run are removed
        // first.
        animator.removeAllUpdateListeners();
        if (listeners.isEmpty()) return;
        // Example: finishing forward from page 4 reports value/MAX_ANGLE from 4 to 5; settling
        // back reports 1 minus that from 4 to 4.
        final int secondPageIndex = moveBack ? currentIndex : currentIndex + 1;
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (Float) animation.getAnimatedValue();
                float progress = value / FlipMath.MAX_ANGLE;
                for (PageScrollListener psl : listeners) {
                    psl.onPageScroll(moveBack ? 1.0f - progress : progress, currentIndex, secondPageIndex);
                }
            }
        });
    }

    /**
     * Velocity along the orientation axis in pixels per second; positive means down or right.
     */
    private float getVelocity() {
        velocityTracker.computeCurrentVelocity(1000);
        switch (orientation) {
            case VERTICAL: return velocityTracker.getYVelocity();
            case HORIZONTAL: return velocityTracker.getXVelocity();
        }
        return 0.0f;
    }

    public FlipAdapter getAdapter() {
        return adapter;
    }

    /**
     * Unhooks and destroys the old adapter's pages before attaching the new one, which starts at
     * position 0 when it has pages.
     */
    public void setAdapter(FlipAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.observable.unregisterObserver(dataSetObserver);
            recycleAllPages();
            pageCount = 0;
            applyCurrentIndex(-2, false);
        }
        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.registerDataSetObserver(dataSetObserver);
            pageCount = this.adapter.getCount();
            if (pageCount > 0) {
                applyCurrentIndex(0, false); // Show first view.
                preloadAdjacentPages();
            }
        }
    }

    /**
     * Loops up to pageCount, so callers must run it before changing the count.
     */
    private void recycleAllPages() {
        for (int i = 0; i < pageCount; i++) {
            Object item = pageItems.get(i);
            if (item != null) {
                adapter.destroyPage(this, item);
                pageItems.remove(i);
            }
        }
    }

    /**
     * Linear search over the children, matching content views to the adapter object with
     * isViewFromObject; returns null for a null or unmatched item.
     */
    private PageView findPageView(Object item) {
        if (item != null) {
            for (int i = 0; i < getChildCount(); i++) {
                View pageView = getChildAt(i);
                if (pageView == headView || pageView == tailView) continue;
                PageView page = (PageView) pageView;
                if (page.contentView != null && adapter.isViewFromObject(page.contentView, item)) {
                    return page;
                }
            }
        }
        return null;
    }

    /**
     * May return -1 while the head view is current and -2 with no pages.
     */
    @Override
    public int getCurrentItem() {
        return currentIndex;
    }

    @Override
    public View getCurrentView() {
        return currentPageView != null ? currentPageView.contentView : null;
    }

    /**
     * Jumps without animation, then reports the whole move as finished progress from the old to
     * the new position, even when the two are equal.
     */
    @Override
    public void setCurrentItem(int position) {
        int previousPosition = currentIndex;
        flipToItem(position, false);
        for (PageScrollListener psl : pageScrollListeners) {
            psl.onPageScroll(1.0f, previousPosition, position);
        }
    }

    /**
     * Changes the current page, either instantly by setting angles or by staggered animation of
     * the pages in between; throws for positions outside 0 to pageCount - 1.
     */
    @Override
    public final void flipToItem(int position, boolean smooth) {
        if (position < 0 || position >= pageCount) {
            throw new IndexOutOfBoundsException(position + " is not between 0 and " + pageCount);
        }

        if (position == currentIndex) {
            return; // We are already there, no scrolling necessary.
        }

        // A non-smooth jump sets angles directly. Pages between the old and new index are laid
        // fully turned going forward and flat going back, and the new one flat.
        if (!smooth) {
            // Pages in between need not be live before the jump, so angles are set only after the
            // new window is preloaded.
            int oldIndex = currentIndex;
            applyCurrentIndex(position, false);
            recycleDistantPages();
            preloadAdjacentPages();

            if (oldIndex < position) {
                for (int i = oldIndex; i < position; i++) {
                    setPageEndAngle(i, FlipMath.MAX_ANGLE);
                }
            } else {
                for (int i = oldIndex; i > position; i--) {
                    setPageEndAngle(i, 0);
                }
            }
            currentPageView.setEndAngle(0);
        } else {
            boolean forward = position > currentIndex;

            // Reassemble the views taking into account they might not be arranged.
            final List<Integer> validPositions = new ArrayList<Integer>(3);
            int fromPosition = Math.min(currentIndex, position);
            int toPosition = Math.max(currentIndex, position);
            getOrCreatePage(position);

            for (int i = fromPosition; i <= toPosition; i++) {
                // Only the first few pages, the current one and the target are linked.
                if (validPositions.size() - 1 < 3 || i == position || i == currentIndex) {
                    PageView pageView = findPageView(pageItems.get(i));
                    if (pageView != null) {
                        if (!validPositions.isEmpty()) {
                            // Arrange the N+1 as the page following N.
                            PageView lastView = findPageView(pageItems.get(validPositions.get(validPositions.size() - 1)));
                            lastView.nextPage = pageView;
                        }
                        validPositions.add(i);
                    }
                }
            }

            // The last page of the range is not turned.
            validPositions.remove(validPositions.size() - 1);

            // Start repositioning the views with a stagger, in a deterministic manner.
            long staggerDelay = 0;
            // Going back, the list runs from the current end toward the target, so the stagger
            // starts at the top of the pile; e.g. from 10 to 2, pages 5, 4, 3 and 2 animate to
            // zero, 30 ms apart.
            if (!forward) Collections.reverse(validPositions);
            float endAngle = forward ? FlipMath.MAX_ANGLE : 0;
            for (final int page : validPositions) {
                final PageView pageView = findPageView(pageItems.get(page));
                final ObjectAnimator pageAnimator = pageView.animator;
                pageAnimator.setStartDelay(staggerDelay);
                pageAnimator.setDuration(600);
                pageAnimator.setFloatValues(endAngle);
                attachPageScrollUpdates(false, pageAnimator, pageScrollListeners, page);
                pageAnimator.start();
                staggerDelay = staggerDelay + 30;
                // The target is among the animated pages only when going back, so only then is
                // recycling tied to the end of its animation.
                if (page == position) {
                    pageAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // One-shot, because the animator is reused by later flips.
                            pageAnimator.removeListener(this);
                            recycleDistantPages();
                        }
                    });
                }
            }
            // The index moves at once while the pages are still animating; byUser is false.
            applyCurrentIndex(position, false);
            setFlipState(FlipState.ANIMATING);
        }
    }

    /**
     * Positions without a live page are skipped.
     */
    private void setPageEndAngle(int i, float angle) {
        Object item = pageItems.get(i);
        if (item != null) {
            PageView pageView = findPageView(item);
            if (pageView != null) {
                pageView.setEndAngle(angle);
            }
        }
    }

    /**
     * Instantiates the pages within offscreenPageLimit of currentIndex, clipped to the page range;
     * e.g. limit 1 at page 5 ensures 4, 5 and 6.
     */
    final void preloadAdjacentPages() {
        int minPosition = currentIndex - offscreenPageLimit;
        int maxPosition = currentIndex + offscreenPageLimit;
        for (int i = minPosition; i <= maxPosition; i++) {
            if (i >= 0 && i < pageCount) {
                getOrCreatePage(i);
            }
        }
    }

    /**
     * Visits the positions outside the window: at page 5 with limit 1 it tries 3 down to 0 and 7
     * up to the last page; recyclePage still skips animating pages.
     */
    final void recycleDistantPages() {
        int minPosition = currentIndex - offscreenPageLimit - 1;
        int maxPosition = currentIndex + offscreenPageLimit + 1;
        for (int i = minPosition; i >= 0; i--) {
            recyclePage(i);
        }
        for (int i = maxPosition; i < pageCount; i++) {
            recyclePage(i);
        }
    }

    /**
     * Returns the adapter object at position, instantiating it when no live view matches;
     * instantiatePage must add a child through addView so that findPageView finds it right after.
     */
    private Object getOrCreatePage(int position) {
        if (position < 0 || position > pageCount - 1) {
            throw new IndexOutOfBoundsException("Invalid index: " + position);
        }
        Object pageObject = pageItems.get(position);
        PageView activePage = pageObject == null ? null : findPageView(pageObject);
        if (activePage == null) {
            pageObject = adapter.instantiatePage(this, position);
            pageItems.put(position, pageObject);
            updateDrawingOrder();
            PageView pageView = findPageView(pageObject);
            pageView.setOrientation(orientation);
            // A new page takes its place in the pile: pages before the current one start turned,
            // pages after it start with bottomAngle zero.
            if (position < currentIndex) {
                pageView.topAngle = FlipMath.MAX_ANGLE;
            } else if (position > currentIndex) {
                pageView.bottomAngle = 0;
            }
            // Links both ways: the previous live page, or the head view for position 0, points
            // here, and this page points to the next live page or, at the last position, the tail.
            PageView previousPageView = findPageView(pageItems.get(position - 1));
            if (previousPageView != null) {
                previousPageView.nextPage = pageView;
            } else if (position == 0 && headView != null) {
                headView.nextPage = pageView;
            }
            Object nextItem = pageItems.get(position + 1);
            if (nextItem != null) {
                pageView.nextPage = findPageView(nextItem);
                if (pageView.nextPage != null) {
                    // The next page's bottomAngle follows this page's topAngle.
                    pageView.nextPage.bottomAngle = pageView.topAngle;
                }
            } else if (position == pageCount - 1 && tailView != null) {
                pageView.nextPage = tailView;
            }
        }
        return pageObject;
    }

    /**
     * Destroys the page only if it lies outside the window and its animator is not running, and
     * first clears the nextPage link that pointed at it.
     */
    private void recyclePage(int position) {
        if (position < currentIndex - offscreenPageLimit || position > currentIndex + offscreenPageLimit) {
            Object item = pageItems.get(position);
            PageView activePage = item == null ? null : findPageView(item);
            // Recycle page and rearrange the prev/next links.
            if (activePage != null && !activePage.animator.isRunning()) {
                if (headView != null && headView.nextPage == activePage) {
                    headView.nextPage = null;
                } else {
                    Object prevItem = pageItems.get(position - 1);
                    if (prevItem != null) {
                        PageView prevPage = findPageView(prevItem);
                        prevPage.nextPage = null;
                    }
                }
                adapter.destroyPage(FlipView.this, item);
                pageItems.remove(position);
                updateDrawingOrder();
            }
        }
    }

    /**
     * -2 clears every page, -1 makes the head view current without touching pages, and any other
     * value makes that page current, creating it if needed and notifying page change listeners
     * when the index changed.
     */
    private void applyCurrentIndex(int position, boolean smooth) {
        boolean changed = position != currentIndex;
        currentIndex = position;
        if (position == -2) {
            recycleAllPages();
            currentData = null;
            currentPageView = null;
            updateDrawingOrder();
        } else if (position == -1) {
            // Don't recycle the head view.
            currentData = headView;
            currentPageView = headView;
            updateDrawingOrder();
        } else {
            currentData = getOrCreatePage(currentIndex);
            currentPageView = findPageView(currentData);
            updateDrawingOrder();
            if (changed) {
                for (PageChangeListener pcl : pageChangeListeners) {
                    pcl.onPageSelected(position, smooth);
                }
            }
        }
    }

    /**
     * Replaces any previous tail, wraps view in a PageView resting flat, and links it after the
     * last page if that page is live; it goes through super.addView because this class's addView
     * overloads wrap or reject children.
     */
    public final void setTailView(View view, PageDragListener listener) {
        if (tailView != null) {
            super.removeView(tailView);
        }
        tailListener = listener;
        tailView = new PageView(view, true);
        tailView.setOrientation(orientation);
        tailView.bottomAngle = 0;
        super.addView(tailView, -1, generateDefaultLayoutParams());
        Object lastItem = pageItems.get(pageCount - 1);
        if (lastItem != null) {
            PageView lastPage = findPageView(lastItem);
            lastPage.nextPage = tailView;
        }
        updateDrawingOrder();
    }

    /**
     * Same as setTailView for the head, which rests turned at MAX_ANGLE and points to page 0 if
     * that page is live.
     */
    public final void setHeadView(View view, PageDragListener listener) {
        if (headView != null) {
            super.removeView(headView);
        }
        headListener = listener;
        headView = new PageView(view, true);
        headView.setOrientation(orientation);
        headView.topAngle = FlipMath.MAX_ANGLE;
        super.addView(headView, -1, generateDefaultLayoutParams());
        Object firstItem = pageItems.get(0);
        if (firstItem != null) {
            headView.nextPage = findPageView(firstItem);
        }
        updateDrawingOrder();
    }

    public int getOffscreenPageLimit() {
        return offscreenPageLimit;
    }

    public void setOffscreenPageLimit(int offscreenPageLimit) {
        if (offscreenPageLimit <= 0) {
            throw new IllegalArgumentException("OffscreenPageLimit must be at least 1");
        }
        this.offscreenPageLimit = offscreenPageLimit;
        if (adapter != null) {
            // Recycles and preloads pages around the current item so the new limit takes effect.
            recycleDistantPages();
            preloadAdjacentPages();
        }
    }

    public Orientation getOrientation() {
        return orientation;
    }

    /**
     * Pushes the new axis to every child, each of which must be a PageView.
     */
    public void setOrientation(Orientation orientation) {
        this.orientation = orientation;
        for (int i = 0; i < getChildCount(); i++) {
            View view = getChildAt(i);
            ((PageView) view).setOrientation(orientation);
        }
        invalidate();
    }

    /**
     * Adds rather than replaces, so earlier listeners keep receiving events.
     */
    @Deprecated
    public void setOnPageChangeListener(PageChangeListener pageChangeListener) {
        addOnPageChangeListener(pageChangeListener);
    }

    /**
     * Copy-on-write add; duplicates are kept and notified once per entry.
     */
    public final void addOnPageChangeListener(PageChangeListener listener) {
        List<PageChangeListener> newListeners = new ArrayList<PageChangeListener>(pageChangeListeners.size() + 1);
        newListeners.addAll(pageChangeListeners);
        newListeners.add(listener);
        pageChangeListeners = newListeners;
    }

    /**
     * Copy-on-write under the view's monitor; duplicates are allowed.
     */
    public final synchronized void addFlipStateListener(FlipStateListener listener) {
        List<FlipStateListener> newListeners = new ArrayList<FlipStateListener>(flipStateListeners.size() + 1);
        newListeners.addAll(flipStateListeners);
        newListeners.add(listener);
        flipStateListeners = newListeners;
    }

    /**
     * Removes the first equal entry; an absent listener leaves the list unchanged.
     */
    public final synchronized void removeFlipStateListener(FlipStateListener listener) {
        List<FlipStateListener> newListeners = new ArrayList<FlipStateListener>(flipStateListeners);
        newListeners.remove(listener);
        flipStateListeners = newListeners;
    }

    public final synchronized void addPageScrollListener(PageScrollListener listener) {
        List<PageScrollListener> newListeners = new ArrayList<PageScrollListener>(pageScrollListeners.size() + 1);
        newListeners.addAll(pageScrollListeners);
        newListeners.add(listener);
        pageScrollListeners = newListeners;
    }

    public final synchronized void removePageScrollListener(PageScrollListener listener) {
        List<PageScrollListener> newListeners = new ArrayList<PageScrollListener>(pageScrollListeners);
        newListeners.remove(listener);
        pageScrollListeners = newListeners;
    }

    /**
     * Wraps view in a PageView, hooks its animator to animationEndListener so settle endings are
     * tracked, and appends it as the last child.
     */
    public final void addPage(View view, boolean programmatic) {
        PageView child = new PageView(view, programmatic);
        child.animator.addListener(animationEndListener);
        super.addView(child, -1, this.generateDefaultLayoutParams());
    }

    /**
     * The single-argument overload is the supported entry point and wraps the child as a
     * programmatic page.
     */
    @Override
    public void addView(View child) {
        addPage(child, true);
    }

    @Override
    public void addView(View child, int index) {
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    @Override
    public void addView(View child, int width, int height) {
        throw new UnsupportedOperationException("Only addView(View, boolean) is supported");
    }

    /**
     * Removes the PageView whose content is view, cancelling its animation and detaching the
     * content first; views not found are ignored.
     */
    @Override
    public void removeView(View view) {
        for (int i = 0; i < getChildCount(); i++) {
            PageView child = (PageView) getChildAt(i);
            if (child.contentView == view) {
                child.animator.cancel();
                child.removeAllViews();
                super.removeView(child);
                break;
            }
        }
    }

    @Override
    public void removeViewAt(int index) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeViewInLayout(View view) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeViews(int start, int count) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeViewsInLayout(int start, int count) {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeAllViews() {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    @Override
    public void removeAllViewsInLayout() {
        throw new UnsupportedOperationException("Only removeView(View, boolean) is supported");
    }

    /**
     * Negative pixels ask about earlier pages, positive ones about later pages; an animating
     * current page reports scrollable either way.
     */
    private boolean canScrollInDirection(int pixels) {
        return (pixels < 0 && currentIndex > 0) || (pixels > 0 && currentIndex < pageCount - 1) ||
                (currentPageView != null && currentPageView.isAnimating());
    }

    /** Only works for horizontal views. */
    @Override
    public boolean canScrollHorizontally(int pixels) {
        return orientation == Orientation.HORIZONTAL && canScrollInDirection(pixels);
    }

    /** Only works for vertical views. */
    @Override
    public boolean canScrollVertically(int pixels) {
        return orientation == Orientation.VERTICAL && canScrollInDirection(pixels);
    }

    public FlipState getFlipState() {
        return flipState;
    }

    /**
     * Listeners hear only real transitions; setting the same state twice is silent.
     */
    void setFlipState(FlipState state) {
        if (state != flipState) {
            flipState = state;
            for (FlipStateListener listener : flipStateListeners) {
                listener.onFlipStateChanged(state);
            }
        }
    }
}
