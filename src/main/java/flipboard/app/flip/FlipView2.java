/*
 * Abstract frame layout that turns touch drags and programmatic requests into page flips drawn on
 * an OpenGL surface layered above its children. Touches first go through handleTouch, which starts
 * a flip once a drag along the flip axis exceeds the touch slop. Later events go to
 * updateFlipFromTouch, which maps the finger position to a page angle through an arc cosine and,
 * on release, gives the page a velocity to finish on its own. flipToPage, flipNext and
 * flipPrevious drive autoFlip instead. Page states live in a PageManager renderer that is locked
 * around several accesses, and runningFlips reaching zero triggers the idle event. Subclasses
 * supply the bitmaps, views and page count.
 */
package flipboard.app.flip;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class FlipView2 extends FrameLayout {

    public int flipCount;
    protected final boolean vertical;
    protected long lastFlipTime;
    protected long lastTouchTime;
    protected long lastResumeTime;
    protected boolean shouldFlipToRefresh = true;
    protected final int touchSlop;
    protected PageManager renderer;
    protected FlipManager.Direction flipDirection;
    protected boolean cancelled;
    public int maxPageReached;
    /**
     * Index of the visible page. startFlipWithPage treats the page being turned as this index for
     * NEXT and as this index minus one for PREVIOUS.
     */
    protected int currentPage;
    protected int pageDuration;
    protected int viewHeight;
    protected int viewWidth;
    /**
     * Counts pages mid-flip. Each page is added once, guarded by its counted flag, and the
     * decrement is posted to the main thread in onPageFlipFinished.
     */
    protected AtomicInteger runningFlips = new AtomicInteger();
    protected boolean paused;

    private float touchPosition;
    /**
     * Touch anchor and remainder set when a flip starts; updateFlipFromTouch uses them to turn
     * finger position into an angle.
     */
    protected float dragOffset;
    protected float dragRemainder;
    protected float downX;
    protected float downY;
    private final GestureDetector gestureDetector;

    private final int flipDurationMs;
    protected float angularVelocity;
    protected boolean flipAllowed = true;
    /**
     * Page angle in radians: a NEXT flip starts at pi and a PREVIOUS flip starts at 0.
     */
    protected float angle;
    protected float previousAngle;
    /**
     * True when the flip would go past the first or last page; such flips are damped, clamped and
     * sprung back on release.
     */
    protected boolean atEdge;
    protected GLSurfaceView glView;

    public FlipView2(Context context, boolean vertical, Drawable background, Drawable arrow) {
        super(context);
        this.vertical = vertical;

        // Resets the shared animation counter so that counts left by an earlier instance do not
        // carry over.
        FlipManager.clearRunningAnimations();

        glView = new GLSurfaceView(context) {
            @Override
            public final boolean isOpaque() {
                return false;
            }
        };
        addView(glView);
        // Requests 8 bits per RGBA channel, a 16-bit depth buffer and no stencil buffer; together
        // with the translucent format, this lets content behind the GL surface show through.
        glView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        glView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        glView.setZOrderOnTop(true);
        renderer = new PageManager(this, vertical, background, arrow);

        glView.setRenderer(renderer);
        // Read once here, so an override of getDesiredNumberOfTextures only matters during
        // construction.
        renderer.desiredTextures = getDesiredNumberOfTextures();
        // Frames are drawn only on request, which is why the flip paths call glView.requestRender.
        glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        currentPage = 0;
        maxPageReached = 1;
        if (vertical) {
            flipDurationMs = 550;
        } else {
            flipDurationMs = 350;
        }

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final void onLongPress(MotionEvent e) {
                // A long press cancels the current gesture; cancelled is reset at touch-down
                cancelled = true;
            }
        });
    }

    @Override
    public boolean gatherTransparentRegion(Region region) {
        return true;
    }

    /**
     * Default texture count handed to the renderer; subclasses may override it.
     */
    protected int getDesiredNumberOfTextures() {
        return 4;
    }

    public int getCurrentViewIndex() {
        return currentPage;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Feeds the gesture detector so that a long press sets cancelled; a true result from
        // handleTouch, which it returns once a flip starts, takes the gesture away from child
        // views.
        gestureDetector.onTouchEvent(event);
        return handleTouch(event);
    }

    protected boolean isFlipEnabled() {
        return true;
    }

    private boolean handleTouch(MotionEvent event) {
        lastTouchTime = SystemClock.elapsedRealtime();

        // The raw action is compared, so only a primary-pointer down resets the cancel flag for a
        // new gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelled = false;
        }

        if (cancelled) {
            return false;
        }

        boolean returnValue = false;

        int action = event.getAction() & MotionEvent.ACTION_MASK;

        PageState page = renderer.getPage(currentPage);
        if (page == null) {
            // We're not ready to deal with touch events yet.
            return false;
        }

        // Multi-touch gestures never start or steer a flip.
        if (event.getPointerCount() > 1) {
            return false;
        }

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getY();
                downX = event.getX();
                touchPosition = getTouchOffset(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves are ignored when flipping is disabled and flips are still running.
                if (!isFlipEnabled() && runningFlips.get() > 0) {
                    return false;
                }

                // A positive primary distance means the finger moved up when vertical or left when
                // horizontal, which flips to the next page.
                float primaryDistance, secondaryDistance;
                if (vertical) {
                    primaryDistance = downY - event.getY();
                    secondaryDistance = downX - event.getX();
                } else {
                    primaryDistance = downX - event.getX();
                    secondaryDistance = downY - event.getY();
                }

                // Cancels when the off-axis movement is both larger than the cancel distance and
                // larger than the on-axis movement. With a slop of 8, a sideways drift of 30
                // against 10 along the axis cancels, because 30 is greater than 24 and greater
                // than 10.
                if (Math.abs(secondaryDistance) > getCancelDistance() && Math.abs(secondaryDistance) > Math.abs(primaryDistance)) {
                    cancelled = true;
                    return false;
                }

                if (primaryDistance > touchSlop) {
                    getNextView();
                    PageState pageState = startFlip(FlipManager.Direction.NEXT, event.getX(), event.getY());
                    if (pageState != null) {
                        updateFlipFromTouch(event);
                    }
                    // The event is claimed even if no page could be started, so children stop
                    // receiving this gesture.
                    returnValue = true;
                } else if (primaryDistance < -touchSlop) {
                    getPreviousView();
                    PageState pageState = startFlip(FlipManager.Direction.PREVIOUS, event.getX(), event.getY());
                    if (pageState != null) {
                        updateFlipFromTouch(event);
                    }
                    returnValue = true;
                } else {
                    // Below the slop the touch position keeps following the finger, so the first
                    // angle update measures from the latest point.
                    touchPosition = getTouchOffset(event);
                }
                break;
        }
        return returnValue;
    }

    protected final PageState startFlip(FlipManager.Direction direction, float x, float y) {
        return startFlipWithPage(direction, x, y, false);
    }

    protected PageState startFlipWithPage(FlipManager.Direction direction, float x, float y, boolean autoflip) {
        // The start event is emitted before it is known whether a page is available to flip.
        FlipManager.notifyFlipStarted((FlipContainer) this, direction);
        int visiblePageIndex = -1, nextPageIndex = -1;

        PageState flippingPage = null;

        switch (direction) {
            case PREVIOUS: {
                // A PREVIOUS flip turns the page before the current one back from 0; at the first
                // page that index is -1.
                visiblePageIndex = currentPage - 1;
                atEdge = currentPage == 0;
                angle = previousAngle = 0;
                angularVelocity = 0;
                nextPageIndex = currentPage;
                break;
            }
            case NEXT: {
                // A NEXT flip turns the current page starting from pi and is at the edge on the
                // last page.
                visiblePageIndex = currentPage;
                nextPageIndex = currentPage + 1;
                atEdge = currentPage == getNumberOfPages() - 1;
                angle = previousAngle = 3.1415926535897932384626433832795f;
                angularVelocity = 0;
                break;
            }
        }

        if (atEdge) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }

        // Prepare the content of both pages involved in the flip
        if (!autoflip) {
            // Touch flips load bitmaps for both pages involved, while auto flips take the cached
            // page state as it is.
            flippingPage = preparePage(visiblePageIndex);
            preparePage(nextPageIndex);
        } else {
            // Auto flips use the page as it is
            flippingPage = renderer.getPage(visiblePageIndex);
        }

        if (flippingPage == null) {
            // There is not a page for this index in the cache
            flippingPage = null;
        } else {
            renderer.needsRedraw = true;
            int duration = pageDuration;

            // From here on, onTouchEvent routes events to updateFlipFromTouch until enableFlip is
            // called.
            allowFlip(false);

            float width;
            // The touch position relative to the center is clamped to half the view size and then
            // pushed at least a quarter of the size away from the center; the difference is kept
            // as dragRemainder. With a width of 400 and x of 250, offset is 50, dragOffset is
            // max(50, 100) = 100 and dragRemainder is -50.
            if (vertical) {
                width = viewHeight / 2;
                float offset = StringUtil.clamp(y - width, -width, width);
                if (offset >= 0) {
                    dragOffset = Math.max(offset, width / 2f);
                } else {
                    dragOffset = Math.min(offset, width / -2f);
                }
                dragRemainder = offset - dragOffset;
            } else {
                width = viewWidth / 2;
                float offset = StringUtil.clamp(x - width, -width, width);
                if (offset >= 0) {
                    dragOffset = Math.max(offset, width / 2f);
                } else {
                    dragOffset = Math.min(offset, width / -2f);
                }
                dragRemainder = offset - dragOffset;
            }

            flipDirection = direction;
            lastFlipTime = System.currentTimeMillis();
            // The counted flag keeps a page that restarts mid-flip from being counted twice in
            // runningFlips.
            if (!flippingPage.counted) {
                runningFlips.incrementAndGet();
                flippingPage.counted = true;
            }
            flippingPage.flipping = true;

            flippingPage.flipStep = 0;
            flippingPage.flipDuration = duration;
            flippingPage.hidden = false;

            flippingPage.setAngle(angle);
        }
        return flippingPage;
    }

    private void allowFlip(boolean allow) {
        flipAllowed = allow;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);

        // While a flip is held and not cancelled, every event steers it; otherwise the event may
        // start one. True is returned unless the gesture was cancelled.
        if (!cancelled && !flipAllowed) {
            updateFlipFromTouch(event);
        } else {
            if (!handleTouch(event)) {
                if (cancelled) {
                    return false;
                }
            }
        }
        return true;
    }

    private void updateFlipFromTouch(MotionEvent event) {
        renderer.lock("onTouchEvent");

        PageState flippingPage = null;

        try {
            if (flipDirection == FlipManager.Direction.NEXT) {
                // The page chosen here matches the one startFlipWithPage picked for the same
                // direction.
                flippingPage = renderer.getPage(currentPage);
            } else {
                flippingPage = renderer.getPage(currentPage - 1);
            }
        } finally {
            renderer.unlock();
        }

        if (flippingPage == null) {
            Log.w("Flipping", "No valid page in onTouchEvent, this is probably a bug.");
            return;
        }

        float newAngle = 0;
        boolean invalidTouchAngle = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN || MotionEvent.ACTION_MOVE == event.getAction() || MotionEvent.ACTION_UP == event.getAction()) {
            flippingPage.flipping = true;

            float touchOffset = getTouchOffset(event);
            // An unchanged position yields no new angle, so no velocity is built from a repeated
            // point.
            if (touchPosition == touchOffset) {
                invalidTouchAngle = true;
            }
            if (!invalidTouchAngle) {
                touchPosition = touchOffset;

                // Maps the finger to an angle. Continuing the width-400 example for NEXT, the
                // starting touch at 50 gives 100 - 50 - 50 - 100 = -100, so percent is -1 and acos
                // gives pi, the start angle. A touch at -150 gives 200 - 100 = 100, so percent is
                // 1 and the angle is 0.
                float offsetIncludingRemainder = (dragOffset - touchPosition + dragRemainder);
                if (flipDirection == FlipManager.Direction.NEXT) {
                    offsetIncludingRemainder -= Math.abs(dragOffset);
                } else {
                    offsetIncludingRemainder += Math.abs(dragOffset);
                }
                float percent = offsetIncludingRemainder / Math.abs(dragOffset);
                percent = StringUtil.clamp(percent, -1, 1);
                newAngle = (float) Math.acos(percent);
            }
        }

        if (!invalidTouchAngle && (MotionEvent.ACTION_MOVE == event.getAction() || MotionEvent.ACTION_UP == event.getAction())) {
            // Velocity is the latest change in finger angle plus a tenth of the previous velocity,
            // so motion is smoothed over a few events.
            angularVelocity = (newAngle - previousAngle) + angularVelocity / 10f;

            if (atEdge) {
                // At an edge, velocity is divided by a factor that grows as the angle moves away
                // from its starting value, making the page feel heavier the further it is pulled.
                float velocityCoefficient = 1;
                if (flipDirection == FlipManager.Direction.PREVIOUS) {
                    velocityCoefficient += 1.1f * angle;
                } else {
                    velocityCoefficient = (float) (4.455751918948772 - angle);
                }
                angularVelocity /= velocityCoefficient;
            }

            angle += angularVelocity;

            if (atEdge) {
                // Edge pages are clamped so that they only lift partway, to about 1.745 rad for
                // NEXT and about 1.428 rad for PREVIOUS.
                if (flipDirection == FlipManager.Direction.NEXT) {
                    angle = (float) Math.max(angle, 1.7453292519943295);
                } else {
                    angle = (float) Math.min(angle, 1.427996660722633);
                }
            }

            flippingPage.setAngle(angle);

            previousAngle = newAngle;
        }

        if (cancelled || (event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_CANCEL)) {
            // On release at an edge, velocity points back toward the start angle, so the page
            // springs back instead of completing.
            if (atEdge) {
                if (flipDirection == FlipManager.Direction.NEXT) {
                    angularVelocity = 0.1f;
                    if (renderer.tileAnimation.allowPrefetch && angle < EndPage.RELEASE_ANGLE) {
                    }
                } else {
                    angularVelocity = -0.1f;
                    // Pulling the first page back past StartPage.RELEASE_ANGLE triggers flip-to-refresh.
                    if (shouldFlipToRefresh && angle > StartPage.RELEASE_ANGLE) {
                        onFlipReset();
                    }
                }
            }

            // A zero release velocity away from an edge gets a small push in the flip direction so
            // the page does not stall.
            if (angularVelocity == 0 && !atEdge) {
                if (flipDirection == FlipManager.Direction.NEXT) {
                    angularVelocity = -0.006f;
                } else {
                    angularVelocity = 0.006f;
                }
            }
            // Fast-flip pages finish over 375 and others over 300, both passed as the flip
            // duration.
            flippingPage.flip(flipDirection, true, angularVelocity, flippingPage.fastFlip ? 375 : 300, true);
            flippingPage.flipping = false;

            glView.requestRender();
        }
    }

    protected int getCancelDistance() {
        return 3 * touchSlop;
    }

    /**
     * Indexes outside the page range are invalid; otherwise validity is the page's loaded flag.
     */
    protected boolean isPageValid(PageState pageState, int index) {
        return index < 0 || index >= getNumberOfPages() ? false : pageState.loaded;
    }

    public void flipToPage(final int pageIndex, boolean fast) {
        if (renderer != null) {
            int minFastPages = 3;
            // Pages after the first extraPages and before the last two are scrolled fast. Only
            // pages outside that band can be fast flips, and only while fewer than three loaded
            // pages have been counted.
            int extraPages = (int) ((float) (1000 - flipDurationMs) / flipDurationMs / PageState.frameRate);
            int totalPages = Math.abs(pageIndex - currentPage);
            for (int pageCount = 0, numFastPages = 0; pageCount < totalPages; pageCount++) {
                boolean scrollFast = pageCount >= extraPages && pageCount < totalPages - 2;
                boolean fastFlip = !scrollFast && numFastPages < minFastPages;
                PageState page = renderer.getPage(currentPage);
                if (page != null && page.loaded) {
                    numFastPages++;
                }
                // When fast is true, currentPage is not changed here, so every iteration compares
                // and reads the same page index.
                if (currentPage > pageIndex) {
                    autoFlip(FlipManager.Direction.PREVIOUS, fastFlip, fast);
                    if (!fast) {
                        currentPage--;
                    }
                } else {
                    autoFlip(FlipManager.Direction.NEXT, fastFlip, fast);
                    if (!fast) {
                        currentPage++;
                    }
                }
            }
        }
    }

    public void notifyIdle() {
        FlipManager.notifyFlipsIdle((FlipContainer) this);
    }

    /**
     * The decrement is posted to the main thread, and the idle event fires only when the last
     * running flip finishes.
     */
    public final void onPageFlipFinished(PageState pageState) {
        ScreenUtil.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                if (runningFlips.decrementAndGet() == 0) {
                    notifyIdle();
                }
            }
        });
        // Only touch-driven flips clear needsRedraw; auto flips leave it set.
        if (!pageState.autoFlipping) {
            renderer.needsRedraw = false;
        }
        scheduleRefresh();
    }

    public final void scheduleRefresh() {
        // No refresh within this time after resuming
        long refreshDelay = 350;
        // Calls within 350 ms of resume are dropped; resume posts its own delayed call to cover
        // that window.
        if (System.currentTimeMillis() < lastResumeTime + refreshDelay) {
            return;
        }

        ScreenUtil.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                onFlipStateChanged();
            }
        });
    }

    /**
     * Loads a bitmap only for an existing page that is not ready and is valid. The page state is
     * returned in all cases, and it is null when the renderer has none at that index.
     */
    private PageState preparePage(int pageIndex) {
        PageState pageState = renderer.getPage(pageIndex);
        if (pageState != null && !pageState.ready && isPageValid(pageState, pageIndex)) {
            PageBitmap pageBitmap = getPage(pageIndex);
            if (pageBitmap != null) {
                pageState.setBitmap(pageBitmap);
                onPageSelected(pageIndex);
            }
        }

        return pageState;
    }

    protected void onPageSelected(int pageIndex) {

    }

    public final void flipNext() {
        View nextView = getNextView();
        // A programmatic flip is allowed when nothing is flipping or when it continues the same
        // direction; otherwise, or when there is no next view, the device gives haptic feedback.
        if (runningFlips.get() == 0 || flipDirection == FlipManager.Direction.NEXT) {
            if (null != nextView) {
                preparePage(currentPage);
                preparePage(currentPage + 1);
                flipToPage(currentPage + 1, true);
                return;
            }
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    public final void flipPrevious() {
        View previousView = getPreviousView();
        if (runningFlips.get() == 0 || flipDirection == FlipManager.Direction.PREVIOUS) {
            if (null != previousView) {
                preparePage(currentPage);
                preparePage(currentPage - 1);
                flipToPage(currentPage - 1, true);
                return;
            }
        }
        performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Takes the renderer lock and releases it on both the null and the success path.
     */
    private void autoFlip(FlipManager.Direction direction, boolean fastFlip, boolean autoflip) {
        renderer.lock("startAutoFlip");
        // Passing autoflip as true skips bitmap preparation, and touch coordinates of 0 only
        // affect the drag anchor, which auto flips do not use.
        PageState pageState = startFlipWithPage(direction, 0, 0, true);
        if (pageState == null) {
            Log.w("flipping", "Cancelling auto flip, startFlip returned null. Did we auto-flip when a flip was being touched?");
            renderer.unlock();
        } else {
            pageState.flipping = false;

            if (direction == FlipManager.Direction.NEXT) {
                angularVelocity = -0.006f;
                // Starts just under pi so the page begins flat on the NEXT side and moves with the
                // small negative velocity.
                pageState.setAngle(3.1414928f);
            } else {
                angularVelocity = 0.006f;
                pageState.setAngle(0);
            }
            lastFlipTime = System.currentTimeMillis();

            pageState.flip(direction, autoflip, angularVelocity, flipDurationMs, fastFlip);

            // Marks the page so onPageFlipFinished leaves needsRedraw set for auto flips.
            pageState.autoFlipping = true;
            renderer.unlock();

            glView.requestRender();
        }
    }

    public abstract void onFlipStarted(FlipManager.Direction direction);

    public abstract PageBitmap getPage(int pageIndex);

    public abstract void onFlipEnded(FlipManager.Direction direction);

    public abstract View getCurrentView();

    protected abstract void onFlipStateChanged();

    protected abstract View getNextView();

    protected abstract View getPreviousView();

    public abstract int getNumberOfPages();

    public final void enableFlip() {
        allowFlip(true);
    }

    /**
     * Signed distance of the touch from the view center along the flip axis; with a width of 400,
     * an x of 250 gives 50.
     */
    private float getTouchOffset(MotionEvent event) {
        if (vertical) {
            float center = viewHeight / 2;
            return (event.getY() - center);
        } else {
            float center = viewWidth / 2;
            return (event.getX() - center);
        }
    }

    public final boolean isVertical() {
        return vertical;
    }

    public long getLastFlipTime() {
        return lastFlipTime;
    }

    public void onFlipReset() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Stores the new size and stretches the GL surface over the whole view; the renderer is
        // told of the size change under its lock, but not while paused.
        if (changed) {
            int viewWidth = right - left;
            int viewHeight = bottom - top;
            glView.layout(0, 0, viewWidth, viewHeight);
            this.viewWidth = viewWidth;
            this.viewHeight = viewHeight;
        }
        if (!paused && changed) {
            renderer.lock("setSizeChanged");
            try {
                renderer.sizeChanged = true;
            } finally {
                renderer.unlock();
            }
        }
    }

    public PageManager getRenderer() {
        return renderer;
    }

    public int getRunningFlips() {
        return runningFlips.get();
    }

    protected final boolean isBusy() {
        // Counts as busy only when more than three flips are running at once.
        return runningFlips.get() > 3;
    }

    public void setShouldHaveFlipToRefresh(boolean shouldFlipToRefresh) {
        this.shouldFlipToRefresh = shouldFlipToRefresh;
    }

    /**
     * Clears the paused state, records the resume time used by scheduleRefresh and marks every
     * cached page as loaded under the renderer lock.
     */
    public final void resume() {
        paused = false;
        lastResumeTime = System.currentTimeMillis();
        glView.onResume();
        renderer.lock("onResume");
        renderer.suspended = false;
        try {
            for (int i = 0; i < renderer.pages.size(); i++) {
                renderer.getPage(i).loaded = true;
            }
        } finally {
            renderer.unlock();
        }

        // The 350 ms delay matches the window in which scheduleRefresh ignores calls after a
        // resume.
        ScreenUtil.handler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                scheduleRefresh();
            }
        }, 350);
    }

    /**
     * Stops GL rendering and, under the renderer lock, clears redraw and the page cache, then
     * resets flipping on the page states.
     */
    public void pause() {
        paused = true;
        glView.onPause();
        renderer.lock("onPause");
        try {
            renderer.needsRedraw = false;
            renderer.clearPages();
            if (renderer.pages.size() > 0) {
                for (int i = -1; i < renderer.pages.size(); i++) {
                    PageState pageState = renderer.getPage(i);
                    pageState.flipping = false;
                }
            }
        } finally {
            renderer.unlock();
        }
    }

    /**
     * Pauses only the GL surface, leaving the paused flag and renderer state untouched.
     */
    public final void pauseGlView() {
        glView.onPause();
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return true;
    }
}
