/*
 * Keeps an ordered list of FlipPage children in step with the renderer's page lists. Each insert
 * or remove updates flippableViews, the view hierarchy, renderer.pages and renderer.allPages
 * together inside beginUpdate/endUpdate. In allPages a start bookend comes before the regular
 * pages and an end bookend after them. For a flip, startFlipWithPage prepares the destination
 * bitmap, onFlipStarted moves currentPage or the current page's subpage, and onFlipEnded adjusts
 * how many textures are kept behind and ahead. Texture loading is debounced: scheduleTextureUpdate
 * posts updateTask, which runs onFlipStateChanged under a short time budget and reposts itself
 * while work remains.
 */
package flipboard.app.flip;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import flipboard.activities.FlipboardActivity;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class FlipContainer extends FlipView2 implements FlipboardActivity.OnBackPressedListener {
    /**
     * Shared by every FlipPage added through insertFlippableView, so each page fills the whole
     * container.
     */
    final FrameLayout.LayoutParams childLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    /**
     * Wall-clock time of the last accepted animateFlip call; a call less than its duration later
     * is dropped.
     */
    private long lastAnimateTime;
    /**
     * Reused by every onFlipStateChanged pass; all of its counters are reset at the start of each
     * pass.
     */
    private final FlipState flipState = new FlipState();
    /**
     * The pages currently flippable in this container.
     */
    protected final ArrayList<FlipPage> flippableViews;
    private final int backgroundColor;
    private final int bookendPadding;
    private final String startTitle;
    private final String startReleaseTitle;
    /**
     * Passed to the end bookend page when it is created with the first regular page.
     */
    private final boolean endFlipToRefresh;
    private final String endReleaseTitle;
    private final String endTitle;
    private final Typeface titleTypeface;
    /**
     * Counts scheduleTextureUpdate calls since updateTask was last posted. A non-zero value means
     * a post is already queued, so later calls only increment it. updateTask resets it to 0 when
     * detached or paused, and onFlipStateChanged resets it only if no new request arrived during
     * its pass.
     */
    final AtomicInteger pendingUpdates = new AtomicInteger();
    /**
     * How many pages behind currentPage keep their textures; the window ahead is maxTextures minus
     * this. Starting at 1 with 6 textures, that is 1 behind and 5 ahead. onFlipEnded moves it
     * after each flip.
     */
    private int preloadDistance = 1;
    /**
     * Direction of an earlier flip, compared in onFlipEnded. It stays null until the first flip
     * ends.
     */
    private FlipManager.Direction lastDirection;
    final Runnable updateTask = new Runnable() {
        @Override
        final public void run() {
            // Texture work runs only while attached and not paused. Otherwise the counter is
            // cleared so the next scheduleTextureUpdate can post again instead of waiting on a
            // queued post that did nothing.
            if (attached && !paused) {
                onFlipStateChanged();
            } else {
                pendingUpdates.set(0);
            }
        }
    };
    /**
     * Registered in onAttachedToWindow and removed in onDetachedFromWindow.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Total texture slots that the behind and ahead preload windows share between them.
     */
    private final int maxTextures;
    /**
     * Set in onAttachedToWindow and cleared in onDetachedFromWindow; updateTask reads it.
     */
    boolean attached;
    /**
     * Posted before each draw. It releases renderer.animationLocked once the current page has
     * settled or there are no pages at all.
     */
    Runnable resetVisibilityTask;

    /**
     * Plain option holder for the constructor. Its fields are copied into final fields, so
     * changing a params object afterwards does not affect a container already built from it.
     */
    public static final class FlipParams {
        public int backgroundColor;
        public int bookendPadding;
        public Drawable background;
        public Drawable arrow;
        public boolean vertical;
        public String startTitle;
        public String startReleaseTitle;
        public boolean endFlipToRefresh;
        public String endTitle;
        public String endReleaseTitle;
        public Typeface titleTypeface;
    }

    /**
     * A self-contained flipping container that manages flippable subviews.
     */
    public FlipContainer(Context context, FlipParams params) {
        // Orientation, background and arrow go to FlipView2; the remaining options are kept here
        // for the bookend pages and the page bitmaps.
        super(context, params.vertical, params.background, params.arrow);
        backgroundColor = params.backgroundColor;
        bookendPadding = params.bookendPadding;
        startTitle = params.startTitle;
        startReleaseTitle = params.startReleaseTitle;
        endFlipToRefresh = params.endFlipToRefresh;
        endReleaseTitle = params.endReleaseTitle;
        endTitle = params.endTitle;
        titleTypeface = params.titleTypeface;
        flippableViews = new ArrayList<FlipPage>();

        // Read once here; onFlipStateChanged and onFlipEnded split this budget between the behind
        // and ahead windows.
        maxTextures = getDesiredNumberOfTextures();
        // Without this, getChildDrawingOrder below would not be consulted.
        setChildrenDrawingOrderEnabled(true);

        resetVisibilityTask = new Runnable() {
            @Override
            public void run() {
                // get(currentPage) runs only when the list is non-empty, thanks to the
                // short-circuit.
                if (flippableViews.isEmpty() || flippableViews.get(currentPage).settled) {
                    renderer.animationLocked = false;
                }
            }
        };
    }

    /**
     * Walks up the parent chain to the nearest FlipPage and returns its flippable flag. It returns
     * false once a parent is not a View, such as the view root. For example, a button inside a
     * FlipPage with flippable false gives false.
     */
    public static boolean isFlippableView(View view) {
        return view instanceof FlipPage ? ((FlipPage) view).flippable : view.getParent() instanceof View ? isFlippableView((View) view.getParent()) : false;
    }

    @Override
    protected int getDesiredNumberOfTextures() {
        // Six textures give onFlipStateChanged room for the current page plus five more, split
        // between behind and ahead.
        return 6;
    }

    /**
     * Back flips a container that is past its first page back to the first page; on the first page
     * the back press goes on to the other handlers.
     */
    @Override
    public boolean handleBackPressed() {
        // Returning true consumes the back press; the jump to page 0 is animated.
        if (currentPage > 0 && !flippableViews.isEmpty()) {
            flipToPage(0, true);
            return true;
        }
        return false;
    }

    public List<FlipPage> getFlippableViews() {
        return flippableViews;
    }

    @Override
    public FlipPage getCurrentView() {
        return getFlipPage(currentPage);
    }

    @Override
    protected FlipPage getNextView() {
        return getFlipPage(currentPage + 1);
    }

    @Override
    protected FlipPage getPreviousView() {
        return getFlipPage(currentPage - 1);
    }

    final FlipPage getFlipPage(int index) {
        // Out-of-range indexes give null, so getNextView on the last page and getPreviousView on
        // page 0 both return null rather than throwing.
        return flippableViews != null && index < flippableViews.size() && index >= 0 ? flippableViews.get(index) : null;
    }

    @Override
    protected final boolean isPageValid(PageState page, int index) {
        // Bounds are checked before any lookup, so the later get cannot throw.
        if (index < 0 || index >= getNumberOfPages()) {
            return false;
        } else {
            // Bookend pages count as valid whether or not anything has rendered.
            if (page.bookend) return true;
            FlipPage flipPage = flippableViews.get(index);
            // A regular page is valid once its FlipPage has rendered or has a render pending.
            return index >= 0 && index < flippableViews.size() ? flipPage.rendered || flipPage.pending : false;
        }
    }

    @Override
    public final PageBitmap getPage(int index) {
        // The bitmap comes from the provider for this context and background colour; indexes
        // outside the regular pages give null.
        return index >= 0 && index < flippableViews.size() ? PageBitmapProvider.get(getContext(), backgroundColor).findBitmap(flippableViews.get(index)) : null;
    }

    @Override
    public int getNumberOfPages() {
        return flippableViews.size();
    }

    @Override
    public final void flipToPage(int page, boolean animate) {
        // Posted to the main thread. Nothing happens if the current page or the target page is
        // missing, for example in an empty container or with an out-of-range target.
        ScreenUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                final FlipPage currentView = getCurrentView();
                final FlipPage newView = getFlipPage(page);
                if (currentView != null && newView != null) {
                    FlipContainer.super.flipToPage(page, animate);

                    // For a jump without animation, the visibility swap is queued on the renderer
                    // so it happens in order with its frames. Animation stays locked until
                    // resetVisibilityTask sees the new page settled.
                    if (!animate) {
                        renderer.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                currentView.setVisible(false);
                                newView.setVisible(true);

                                renderer.animationLocked = true;
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Add a new view to this flipping container at the end of the stack.
     */
    public final FlipPage addFlippableView(View view) {
        // Index -1 appends at the end. A null view passes a null source on to the FlipPage.
        return insertFlippableView(-1, view != null ? new ViewPage(view) : null);
    }

    /**
     * Add a page from {@code source} into this flipping container at the given index.
     */
    public synchronized final FlipPage insertFlippableView(int index, PageSource source) {
        // Pairs with the "addPage" update below. The regular page at list index i sits at
        // renderer.pages[i] and renderer.allPages[i + 1], because the start bookend occupies
        // allPages[0].
        ScreenUtil.beginSection("addFlippableView");
        // Inserting at or before the current page moves it one slot right so the same page stays
        // current. With currentPage 2, an insert at 1 makes it 3. A negative index, which means
        // append, never shifts it.
        if (index >= 0 && index <= currentPage && !flippableViews.isEmpty()) currentPage++;
        // Negative or past-end indexes both become an append.
        if (index < 0 || index > flippableViews.size()) index = flippableViews.size();
        // When appending, no later page needs renumbering.
        boolean added = index == flippableViews.size();
        FlipPage flippableView = new FlipPage(getContext(), source, index);
        // Only the very first page starts visible; later pages become visible through flips or
        // setCurrentViewIndex.
        flippableView.setVisible(flippableViews.isEmpty());
        flippableViews.add(index, flippableView);

        // Children are inserted at the same position as in the list, so child order matches page
        // order.
        addView(flippableView, index, childLayoutParams);
        if (!added) {
            // Every page after the insertion point moves up one, so its stored index is rewritten.
            for (int i = index + 1; i < flippableViews.size(); i++) {
                flippableViews.get(i).index = i;
            }
        }

        // If the new page is at or before the current one, pages 0 to index are refreshed and only
        // the current page is enabled unless paused. Otherwise the new page and every page after
        // it are disabled.
        if (index <= currentPage) {
            for (int i = 0; i <= index; i++) {
                FlipPage page = flippableViews.get(i);
                FlipManager.propagateFlipEnabled(page, !paused && i == currentPage);
            }
        } else {
            for (int i = index; i < flippableViews.size(); i++) {
                FlipPage page = flippableViews.get(i);
                FlipManager.propagateFlipEnabled(page, false);
            }
        }

        // The bookend pages are created along with the first regular page
        if (renderer.pages.size() == 0) {
            // This runs only for the first regular page, so both bookends exist before any regular
            // PageState is added below.
            PageManager renderer = this.renderer;
            // The start bookend gets angle 0, the same as pages before the current one, and
            // pageIndex -1 so it sits before page 0.
            StartPage startPage = new StartPage(this, renderer, startTitle, startReleaseTitle, this.bookendPadding, titleTypeface);
            startPage.setFlipToRefresh(shouldFlipToRefresh);
            startPage.setAngle(0);
            renderer.beginUpdate("setStartBookEndPage");
            try {
                // Any older start bookend is dropped first, so allPages[0] is always the single
                // start page.
                if (renderer.startPage != null) renderer.allPages.remove(renderer.startPage);
                renderer.startPage = startPage;
                startPage.pageIndex = -1;
                renderer.allPages.add(0, startPage);
                startPage.fixed = true;
            } finally {
                renderer.endUpdate();
            }

            // The end bookend is built with endTitle and endReleaseTitle.
            EndPage endPage = new EndPage(this, renderer, endTitle, endReleaseTitle, this.bookendPadding, titleTypeface);
            // The end bookend takes its titles and flip-to-refresh flag from the subtitle and
            // frontFlag params, which the constructor stored as endTitle, endReleaseTitle and
            // endFlipToRefresh.
            endPage.setFlipToRefresh(endFlipToRefresh);
            // It gets angle PI like the current and later pages, and is appended last in allPages.
            endPage.setAngle((float) Math.PI);
            renderer.beginUpdate("setEndBookEndPage");
            try {
                if (renderer.endPage != null) renderer.allPages.remove(renderer.endPage);
                renderer.endPage = endPage;
                renderer.allPages.add(endPage);
                endPage.fixed = true;
            } finally {
                renderer.endUpdate();
            }
        }

        // Pages before the current one lie at angle 0 and the current and later ones at PI, the
        // same rule setCurrentViewIndex applies.
        PageState pageState = new PageState(this, this.renderer);
        if (index < currentPage) {
            pageState.setAngle(0);
        } else {
            pageState.setAngle((float) Math.PI);
        }
        // Before the first layout the width is 0, and onLayout sets the page layout later.
        if (getWidth() > 0) {
            pageState.setLayout(isVertical(), getWidth(), getHeight(), getWidth(), getHeight(), 0, 0);
        }
        PageManager renderer = this.renderer;
        renderer.beginUpdate("addPage");
        try {
            // Every entry from allPages[index + 1] onward, which is the old page at index and
            // everything after it including the end bookend, moves up one. For example, with
            // S,A,B,E, inserting at 1 bumps B and E; the new state then goes to pages[1] and
            // allPages[2].
            if (renderer.startPage != null && renderer.endPage != null) {
                for (int i = index + 1; i < renderer.allPages.size(); i++) {
                    renderer.allPages.get(i).pageIndex++;
                }
                pageState.pageIndex = index;
                renderer.pages.add(index, pageState);
                renderer.allPages.add(index + 1, pageState);
            } else {
                // Reached only if the renderer already held regular pages but no bookends.
                throw new RuntimeException("Set start and end bookend pages before adding regular pages");
            }
        } finally {
            renderer.endUpdate();
        }
        return flippableView;
    }

    /**
     * Searches from the last page to the first for the FlipPage whose child is view, so the match
     * nearest the end wins. If none matches, including for a null view, it only logs a warning.
     */
    public synchronized final void removeFlippableView(View view) {
        boolean found = false;
        int i = flippableViews.size() - 1;
        while (i >= 0 && !found) {
            FlipPage flipPage = flippableViews.get(i);
            if (flipPage.getChild() == view) {
                found = true;
            } else {
                i--;
            }
        }

        if (i >= 0) {
            removeFlippableViewAt(i);
        } else {
            Log.w("flipping", Formatter.format("Can't find view %s in Flipping container while trying to remove it", view));
        }
    }

    /**
     * index must be a valid page index, since flippableViews.get throws otherwise.
     */
    public synchronized final void removeFlippableViewAt(int index) {
        ScreenUtil.beginSection("removeFlippableView");
        FlipPage viewToRemove = flippableViews.get(index);
        FlipPage nextView = null;
        if (index == currentPage) {
            // When the current page is removed, the page after it is shown if at least one
            // page follows; otherwise the page before becomes current and is set back to PI.
            if (flippableViews.size() > currentPage + 1) {
                // The following page slides into this index once the current one is removed, so
                // currentPage stays the same.
                nextView = flippableViews.get(currentPage + 1);
            } else if (currentPage > 0) {
                currentPage--;
                nextView = flippableViews.get(currentPage);
                // The page that becomes current is put back to angle PI, matching the angle rule
                // for current pages. With three pages and page 2 removed while current,
                // currentPage becomes 1 and page 1 is set to PI.
                renderer.pageAt(currentPage).setAngle((float) Math.PI);
            }
            if (nextView != null) {
                nextView.setVisible(true);
            } else {
                Log.w("flipping", "We're removing the only flippable view, that could be bad");
            }
        } else if (index < currentPage) {
            // Removing a page before the current one moves the current index down so it still
            // points at the same page.
            currentPage--;
        }
        // The page is removed from the list and from the container, and its own children are
        // detached.
        flippableViews.remove(viewToRemove);
        removeView(viewToRemove);
        viewToRemove.removeAllViews();

        PageManager renderer = this.renderer;
        renderer.beginUpdate("removePage");
        try {
            // renderer.pages uses the same index as the list. The page's cache id and texture are
            // released before the page state itself.
            PageState removedPage = renderer.pages.remove(index);
            if (removedPage.hasTexture) {
                if (removedPage.hasCacheId) {
                    renderer.textureCache.releaseCacheId(removedPage.cacheId);
                }
                renderer.textureCache.releaseTexture(removedPage);
            }
            renderer.releasePage(null, removedPage, true);
            // allPages is offset by one for the start bookend. The entries that followed the
            // removed one, the end bookend included, have their pageIndex lowered. With S,A,B,E
            // and index 0 removed, B and E each go down by one.
            renderer.allPages.remove(index + 1);

            for (int i = index + 1; i < renderer.allPages.size(); i++) {
                renderer.allPages.get(i).pageIndex--;
            }
        } finally {
            renderer.endUpdate();
        }

        // Later pages shift down, so their stored index is rewritten to match the list.
        for (int i = index; i < flippableViews.size(); i++) {
            flippableViews.get(i).index = i;
        }

        // Starting at the lower of the two indexes covers both the removed slot and a current page
        // that moved.
        for (int i = Math.min(index, currentPage); i < flippableViews.size(); i++) {
            FlipPage page = flippableViews.get(i);
            FlipManager.propagateFlipEnabled(page, !paused && i == currentPage);
        }
    }

    @Override
    public void onFlipStarted(FlipManager.Direction direction) {
        // Decides whether a committed flip moves between subpages of the current page's source or
        // on to a neighbouring FlipPage, then applies the change.
        boolean intraPagerFlip = false;
        int nextPage = 0;
        // A flip past the last page or before the first one is only logged and ignored.
        if ((direction == FlipManager.Direction.NEXT && currentPage >= flippableViews.size() - 1) || (direction == FlipManager.Direction.PREVIOUS && currentPage == 0)) {
            Log.e("flipping", "flipWillComplete was called when we were already at the beginning or end. Ignoring");
        } else {
            FlipPage currentView = flippableViews.get(this.currentPage);
            this.renderer.beginUpdate("flipWillComplete");
            int subpage = 0;
            // A source with more than one page is stepped inside itself while it has room in that
            // direction. For example, subpage 1 of 3 flipped NEXT becomes 2, and currentPage stays
            // put.
            if (currentView.source != null && currentView.source.getPageCount() > 1) {
                subpage = currentView.source.getCurrentPage();
                if (direction == FlipManager.Direction.NEXT && subpage < currentView.source.getPageCount() - 1) {
                    intraPagerFlip = true;
                    subpage++;
                    nextPage = subpage;
                } else if (direction == FlipManager.Direction.PREVIOUS && subpage > 0) {
                    intraPagerFlip = true;
                    subpage--;
                    nextPage = subpage;
                }
            }
            // Only a flip between FlipPages changes currentPage. If that step throws, the renderer
            // update is ended before the error is rethrown, so it is not left open.
            if (!intraPagerFlip) {
                try {
                    this.currentPage += direction == FlipManager.Direction.NEXT ? 1 : -1;
                } catch (Throwable error) {
                    this.renderer.endUpdate();
                    throw error;
                }
            }
            this.renderer.endUpdate();
            // For a flip inside one page, newView is the same FlipPage as currentView.
            FlipPage newView = flippableViews.get(this.currentPage);
            if (intraPagerFlip) {
                // The source learns the coming subpage now; the switch itself happens in the
                // runnable posted below.
                currentView.source.setNextViewIndex(nextPage);
            }
            final boolean finalIntraPagerFlip = intraPagerFlip;
            final FlipPage oldView = currentView;
            final int newSubpage = subpage;
            // Queued on the renderer so the swap happens in order with its frames. A flip inside
            // one page changes the subpage; otherwise the old page is hidden and the new one shown
            // and focused. Animation stays locked until resetVisibilityTask sees the page settle.
            this.renderer.postRunnable(new Runnable() {
                @Override
                public final void run() {
                    if (finalIntraPagerFlip) {
                        oldView.source.setCurrentPage(newSubpage);
                    } else {
                        oldView.setVisible(false);
                        newView.setVisible(true);
                        newView.requestFocus();
                    }
                    renderer.animationLocked = true;
                }
            });
            glView.requestRender();
            // Flips are allowed again, and listeners are told that the flip will complete.
            flipAllowed = true;
            FlipManager.notifyFlipWillComplete(this, direction);
        }
    }

    @Override
    public void notifyIdle() {
        // Once the flips are idle, flip-enabled states are refreshed on the main thread.
        super.notifyIdle();
        ScreenUtil.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                updateViewVisibility();
            }
        });
    }

    @Override
    public void onFlipEnded(FlipManager.Direction direction) {
        // Counts every completed flip, in either direction.
        this.flipCount++;
        // maxPageReached never decreases; it records the highest page position reached, counting from
        // 1.
        this.maxPageReached = Math.max(this.maxPageReached, this.currentPage + 1);
        // Repeating the previous direction moves preloadDistance by 3: NEXT lowers it to no less
        // than 2, and PREVIOUS raises it to no more than maxTextures - 2. With 6 textures, from 1,
        // PREVIOUS twice gives 1 and then 4.
        if (this.lastDirection == direction) {
            if (direction == FlipManager.Direction.NEXT) {
                this.preloadDistance = Math.max(2, this.preloadDistance - 3);
            } else {
                this.preloadDistance = Math.min(this.maxTextures - 2, this.preloadDistance + 3);
            }
        } else {
            // After a change of direction, or on the first flip when lastDirection is still null,
            // the step is 1. NEXT raises it to no more than maxTextures - 1, and PREVIOUS lowers
            // it to no less than 1. From 1, a first NEXT gives 2.
            switch (direction) {
                case NEXT:
                    this.preloadDistance = Math.min(this.maxTextures - 1, this.preloadDistance + 1);
                    break;
                case PREVIOUS:
                    this.preloadDistance = Math.max(1, this.preloadDistance - 1);
                    break;
            }
            this.lastDirection = direction;
        }
        // Listeners are notified after preloadDistance is updated.
        FlipManager.notifyFlipFinished(this, direction);
    }

    public final View getPageView(int pageIndex) {
        // Returns the FlipPage's first child, or null for an out-of-range index.
        return pageIndex >= 0 && pageIndex < flippableViews.size() ? flippableViews.get(pageIndex).getChildAt(0) : null;
    }

    @Override
    public void onDetachedFromWindow() {
        // Cleared first so that a queued updateTask drops its work instead of touching textures
        // after detach.
        attached = false;
        super.onDetachedFromWindow();

        int i = 0;
        PageManager renderer = this.renderer;
        renderer.beginUpdate("clearTextures");
        try {
            // Every regular page is marked as needing a texture so that it reloads after the
            // container is attached again.
            while (i < flippableViews.size()) {
                PageState page = renderer.pageAt(i);
                page.needsTexture = true;
                i++;
            }
            renderer.glView.requestRender();
        } finally {
            renderer.endUpdate();
        }

        // The listener from onAttachedToWindow is removed and forgotten, so a later attach
        // registers a fresh one.
        if (preDrawListener != null) {
            getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
            preDrawListener = null;
        }
    }

    @Override
    public void onAttachedToWindow() {
        attached = true;
        super.onAttachedToWindow();

        scheduleRefresh();
        // Re-check on every draw whether the current page has settled
        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // resetVisibilityTask is posted rather than run inline, and the method returns
                // true so the draw goes ahead.
                ScreenUtil.handler.post(resetVisibilityTask);
                return true;
            }
        };
        ViewTreeObserver vto = getViewTreeObserver();
        vto.addOnPreDrawListener(preDrawListener);
    }

    public final void scheduleTextureUpdate() {
        if (!paused) {
            // The delay is 350 ms minus the time since lastResumeTime, but at least 100 ms.
            // Resumed 100 ms ago gives 250 ms; resumed 300 ms ago gives 100 ms.
            int delay = (int) Math.max(350 - (System.currentTimeMillis() - lastResumeTime), 100);
            // Only the first call since the last reset posts updateTask. Later calls just raise
            // the counter, and onFlipStateChanged notices the change and runs again.
            if (pendingUpdates.getAndIncrement() != 0) {
                return;
            }
            ScreenUtil.handler.postDelayed(updateTask, delay);
        }
    }

    /**
     * Loads the texture of the page at {@code index} if it needs one, counting the outcome in {@code state}.
     */
    private void checkPageTexture(int index, FlipState state) {
        // Indexes outside the regular pages are ignored.
        if (index >= 0 && index < flippableViews.size()) {
            PageState page = renderer.pageAt(index);
            FlipPage view = flippableViews.get(index);
            // Both timing windows widen by 30 ms for each page of distance from the current one.
            // At distance 2, "rendering" means a texture was requested within 310 ms, and
            // "renderedRecently" means a render happened within 160 ms.
            int distance = index > this.currentPage ? index - this.currentPage : this.currentPage - index;
            boolean rendering = view.textureNeeded && state.frameTime - view.textureTime < ((distance * 30) + 250);
            boolean renderedRecently = view.rendered && state.frameTime - view.renderTime < ((distance * 30) + 100);
            // Cleared up front, so this page is no longer marked as needing a texture whatever
            // happens below.
            page.needsTexture = false;
            // For a regular page, nothing is done unless a texture is needed. A render still in
            // progress is counted as a transition, and as done if it finished recently. Once the
            // pass is deferred the page is skipped; otherwise it counts as pending and is loaded
            // below.
            if (!page.bookend) {
                if (!view.textureNeeded) return;
                if (rendering) {
                    state.transitionCount++;
                    if (renderedRecently) {
                        state.transitionDoneCount++;
                    }
                    return;
                }
                if (state.deferred) {
                    state.skipCount++;
                    return;
                }
                state.pendingCount++;
            } else {
                // A bookend away from the current page is skipped while its view rendered
                // recently, or while its first render is still in progress.
                if (distance > 0 && (renderedRecently || (!view.rendered && rendering))) {
                    state.skipCount++;
                    return;
                }
                if (state.deferred) {
                    state.skipCount++;
                    return;
                }
                state.cachedCount++;
            }

            ScreenUtil.beginSection("FlipTransitionViews:checkPageTexture");
            // The bitmap is uploaded only when no flip in this container and no flip animation
            // anywhere is running. Any other case counts as a skip, which makes onFlipStateChanged
            // schedule another pass.
            if (runningFlips.get() == 0 && FlipManager.getRunningAnimations() == 0) {
                PageBitmap bitmap = PageBitmapProvider.get(getContext(), backgroundColor).findBitmap(view);
                if (bitmap != null) {
                    page.setBitmap(bitmap);
                    // Both flags are cleared so that later passes do not load this page again.
                    view.rendered = false;
                    view.textureNeeded = false;
                } else {
                    state.skipCount++;
                }
            } else {
                state.skipCount++;
            }
            // After the 12 ms deadline, every remaining check in this pass is skipped and counted,
            // which schedules a follow-up pass.
            if (!state.deferred) {
                state.deferred = System.currentTimeMillis() <= state.deadline ? false : true;
            }
        }
    }

    /**
     * Per-pass tallies from checkPageTexture; onFlipStateChanged decides whether to repost from
     * skipCount, transitionCount and transitionDoneCount.
     */
    final class FlipState {
        long frameTime;
        long deadline;
        boolean deferred;
        int cachedCount;
        int pendingCount;
        int transitionCount;
        int transitionDoneCount;
        int skipCount;
        int queuedCount;
    }

    @Override
    protected void onFlipStateChanged() {
        // Nothing is done while paused; scheduleTextureUpdate also does not post while paused.
        if (!paused) {
            final PageManager renderer = this.renderer;
            FlipState flipState = this.flipState;
            long now = System.currentTimeMillis();
            // Snapshot of the request count; the compareAndSet below clears it only if no new
            // request arrived during this pass.
            int updates = pendingUpdates.get();
            flipState.frameTime = System.currentTimeMillis();
            // Texture loading in one pass stops being attempted 12 ms after it starts.
            flipState.deadline = flipState.frameTime + 12;
            flipState.queuedCount = 0;
            flipState.skipCount = 0;
            flipState.transitionDoneCount = 0;
            flipState.transitionCount = 0;
            flipState.pendingCount = 0;
            flipState.cachedCount = 0;
            flipState.deferred = false;

            int pageCount = flippableViews.size();
            // Skipped entirely while isBusy() returns true.
            if (!isBusy()) {
                int preload = preloadDistance;
                // Pages more than preload behind are marked as needing a texture. With currentPage
                // 5 and preload 2, pages 2, 1 and 0 are marked and pages 3 and 4 are kept.
                for (int i = (currentPage - preload) - 1; i >= 0; i--) {
                    PageState page = renderer.pageAt(i);
                    if (!page.bookend && !page.needsTexture) {
                        page.needsTexture = true;
                        flipState.queuedCount++;
                    }
                }
                // The window ahead gets the rest of the budget: with 6 textures and preload 2 it
                // is 4, so pages 10 and later are marked when currentPage is 5.
                int preloadAhead = maxTextures - preload;
                for (int i = (currentPage + preloadAhead) + 1; i < pageCount; i++) {
                    PageState page = renderer.pageAt(i);
                    if (!page.bookend && !page.needsTexture) {
                        page.needsTexture = true;
                        flipState.queuedCount++;
                    }
                }
                if (runningFlips.get() <= 0) {
                    // tryBeginUpdate does not wait. If the bitmap provider is not ready or the
                    // renderer is busy, the pass is retried after 50 ms.
                    if (PageBitmapProvider.get(getContext(), backgroundColor).isReady() && renderer.tryBeginUpdate("checkTextures")) {
                        try {
                            // The current page is checked first, then pages ahead and behind
                            // alternate by distance, so nearer pages get the 12 ms budget first.
                            checkPageTexture(this.currentPage, flipState);
                            int max = Math.max(preload, preloadAhead);
                            for (int i = 1; i <= max; i++) {
                                if (i <= preloadAhead) {
                                    checkPageTexture(this.currentPage + i, flipState);
                                }
                                if (i <= preload) {
                                    checkPageTexture(this.currentPage - i, flipState);
                                }
                            }
                            // The pass is posted again after 50 ms if any page was skipped or
                            // still in transition, or if new requests came in since the snapshot.
                            // Otherwise the counter drops to 0 so the next request posts afresh.
                            if (runningFlips.get() == 0 && ((flipState.skipCount + flipState.transitionCount) + flipState.transitionDoneCount > 0 || !pendingUpdates.compareAndSet(updates, 0))) {
                                ScreenUtil.postDelayed(50, updateTask);
                            }
                        } finally {
                            renderer.endUpdate();
                        }
                    } else {
                        ScreenUtil.postDelayed(50, updateTask);
                    }
                }
            }
        }
    }

    @Override
    protected final void onPageSelected(int index) {
        // Marking the page as neither rendered nor needing a texture keeps checkPageTexture from
        // replacing it during selection.
        FlipPage view = flippableViews.get(index);
        view.rendered = false;
        view.textureNeeded = false;
        super.onPageSelected(index);
    }

    public synchronized void setCurrentViewIndex(int index) {
        ScreenUtil.beginSection("setCurrentViewIndex");
        // An out-of-range index is replaced by the result of StringUtil.clamp and logged.
        int newIndex = StringUtil.clamp(index, flippableViews.size() - 1);
        if (newIndex != index) {
            Log.w("flipping", Formatter.format("Invalid index set in SetCurrentViewIndex (%s). Valid range = 0 - %s. Clamped to %s", index, flippableViews.size() - 1, newIndex));
        }
        // This jump has no animation: the new page is shown, the old one hidden, pages before it
        // set to angle 0 and the rest to PI. Flips are then reported as idle.
        if (newIndex != currentPage) {
            FlipPage flippableViewToDisplay = flippableViews.get(newIndex);
            flippableViewToDisplay.setVisible(true);
            if (currentPage >= 0 && currentPage < flippableViews.size()) {
                flippableViews.get(currentPage).setVisible(false);
            }
            currentPage = newIndex;

            for (int i = 0; i < newIndex; i++) {
                renderer.pageAt(i).setAngle(0);
            }
            for (int i = newIndex; i < flippableViews.size(); i++) {
                renderer.pageAt(i).setAngle((float) Math.PI);
            }
            updateViewVisibility();
            FlipManager.notifyFlipsIdle(this);
        }
    }

    public final void updateViewVisibility() {
        // Only the current page gets flips enabled, and none does while paused.
        int i = flippableViews.size() - 1;
        while (i >= 0) {
            FlipPage view = flippableViews.get(i);
            FlipManager.propagateFlipEnabled(view, !paused && i == currentPage);
            i--;
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        long start = System.currentTimeMillis();
        // The container takes the spec sizes as given. The GL view is measured again only when its
        // size differs, and every page is measured with the same specs.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        if (glView.getMeasuredWidth() != MeasureSpec.getSize(widthMeasureSpec) || glView.getMeasuredHeight() != MeasureSpec.getSize(heightMeasureSpec)) {
            glView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        for (View view : flippableViews) {
            view.measure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        long start = System.currentTimeMillis();
        super.onLayout(changed, l, t, r, b);
        PageManager renderer = this.renderer;
        renderer.beginUpdate("onLayout");
        try {
            // Each page is laid out to fill the container. Its page state and both bookends use
            // viewWidth and viewHeight, which come from FlipView2. Bookends exist only once a page
            // has been added, hence the size check.
            if (flippableViews.size() > 0) {
                int width = r - l;
                int height = b - t;
                for (int i = flippableViews.size() - 1; i >= 0; i--) {
                    FlipPage view = flippableViews.get(i);
                    view.layout(0, 0, width, height);
                    renderer.pageAt(i).setLayout(vertical, viewWidth, viewHeight, this.viewWidth, this.viewHeight, 0.0f, 0.0f);
                }
                renderer.startPage.setLayout(vertical, viewWidth, viewHeight, this.viewWidth, this.viewHeight, 0.0f, 0.0f);
                renderer.endPage.setLayout(vertical, viewWidth, viewHeight, this.viewWidth, this.viewHeight, 0.0f, 0.0f);
            }
        } finally {
            renderer.endUpdate();
        }
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int index) {
        // Rotates drawing order to start at the current page: with 4 children and currentPage 2
        // the order is 2, 3, 0, 1.
        return (currentPage + index) % childCount;
    }

    public final void updateTileWithFlip(final View sourceTile, final View sourcePlaceholder, final FlipPage destPage, final Runnable callback) {
        // If any argument is missing or the destination page is not flippable, the callback simply
        // runs on the main thread.
        if (destPage != null && destPage.flippable && sourceTile != null && sourcePlaceholder != null) {
            final FlipPage flipPage = destPage;
            final View view = sourceTile;
            PageManager renderer = this.renderer;
            renderer.beginUpdate("updateTileWithFlip");
            // A tile that has not been laid out yet is measured and laid out at exactly the
            // placeholder's size so that it can be rendered to a bitmap.
            if (view.getWidth() <= 0 || view.getHeight() <= 0) {
                view.measure(MeasureSpec.makeMeasureSpec(sourcePlaceholder.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(sourcePlaceholder.getHeight(), MeasureSpec.EXACTLY));
                view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            }
            // Both animations take the placeholder's on-screen position and size.
            int[] xy = ScreenUtil.locationOnScreen(sourcePlaceholder);
            int width = sourcePlaceholder.getWidth();
            int height = sourcePlaceholder.getHeight();
            TileAnimation placeholderAnimation = new TileAnimation(FlipContainer.this, this.renderer, flipPage);
            placeholderAnimation.setLayout(true, width, height, this.viewWidth, this.viewHeight, xy[0], xy[1]);
            placeholderAnimation.setBitmap(PageBitmapProvider.get(getContext(), backgroundColor).renderBitmap(sourcePlaceholder));
            final TileAnimation tileAnimation = new TileAnimation(FlipContainer.this, this.renderer, flipPage);
            tileAnimation.setLayout(true, width, height, this.viewWidth, this.viewHeight, xy[0], xy[1]);
            tileAnimation.setBitmap(PageBitmapProvider.get(getContext(), backgroundColor).renderBitmap(view));
            tileAnimation.start();
            // placeholderAnimation shows the old placeholder image and tileAnimation shows the new
            // tile image; the two are linked so they animate as a pair.
            tileAnimation.source = placeholderAnimation;
            tileAnimation.running = true;
            placeholderAnimation.target = tileAnimation;
            // On the tile's first pre-draw after this call, a main-thread task stops tileAnimation
            // running and removes this listener.
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public final boolean onPreDraw() {
                    final ViewTreeObserver.OnPreDrawListener listener = this;
                    ScreenUtil.runOnMainThread(new Runnable() {
                        @Override
                        public final void run() {
                            tileAnimation.running = false;
                            view.getViewTreeObserver().removeOnPreDrawListener(listener);
                        }
                    });
                    return true;
                }
            });
            renderer.addAnimation(tileAnimation);
            renderer.addAnimation(placeholderAnimation);
            // The callback is queued on the renderer behind the animations just added.
            renderer.postRunnable(callback);
            tileAnimation.setAngle(0.0f);
            renderer.glView.requestRender();
            renderer.endUpdate();
        } else {
            ScreenUtil.runOnMainThread(callback);
        }
    }

    @Override
    protected final PageState startFlipWithPage(FlipManager.Direction direction, float x, float y, boolean autoflip) {
        boolean fake = false;
        // No flip starts while flips are disabled and another is already running.
        if (!isFlipEnabled() && runningFlips.get() > 0) {
            return null;
        }
        if (flippableViews.isEmpty()) {
            return null;
        }
        FlipPage flipPage = flippableViews.get(currentPage);
        boolean intraPagerFlip = false;
        final PageSource source = flipPage.source;
        int nextPage = currentPage;
        // When the current page's source can step inside itself, the destination page is drawn
        // from that source at the next subpage.
        if (source != null && source.getPageCount() > 1) {
            nextPage = source.getCurrentPage();
            if (direction == FlipManager.Direction.NEXT && nextPage < source.getPageCount() - 1) {
                intraPagerFlip = true;
                nextPage++;
            } else if (direction == FlipManager.Direction.PREVIOUS && nextPage > 0) {
                intraPagerFlip = true;
                nextPage--;
            }
            if (intraPagerFlip) {
                int index;
                switch (direction) {
                    case NEXT:
                        // Flipping NEXT from the last page appends a placeholder page so that
                        // there is a destination slot.
                        index = currentPage + 1;
                        if (index == flippableViews.size()) {
                            // Placeholder page so the flip has somewhere to land
                            fake = true;
                            View fakeView = new View(getContext());
                            fakeView.setTag("fake");
                            addFlippableView(fakeView);
                        }
                        renderer.pageAt(currentPage - 1).setAngle(0);
                        break;
                    case PREVIOUS:
                        // Flipping PREVIOUS from page 0 inserts a placeholder at 0, and
                        // insertFlippableView moves currentPage to 1. Index 0 is then the
                        // placeholder and the current page is set to angle PI.
                        int previous = currentPage - 1;
                        index = Math.max(0, previous);
                        if (previous != index) {
                            fake = true;
                            View fakeView = new View(getContext());
                            fakeView.setTag("fake");
                            insertFlippableView(0, new ViewPage(fakeView));
                        }
                        renderer.pageAt(currentPage).setAngle((float) Math.PI);
                        break;
                    default:
                        index = currentPage - 1;
                        break;
                }
                // Clearing both flags keeps checkPageTexture from replacing the subpage bitmap
                // just set.
                if (index < flippableViews.size()) {
                    PageState destinationPage = renderer.pageAt(index);
                    PageBitmap bitmap = PageBitmapProvider.get(getContext(), backgroundColor).createBitmap();
                    bitmap.renderPage(source, nextPage);
                    destinationPage.setBitmap(bitmap);
                    flippableViews.get(index).rendered = false;
                    flippableViews.get(index).textureNeeded = false;
                }
            }
        }
        // For a flip to a neighbouring page, where the current source is multi-page and the
        // destination is in range, the destination is drawn at its own source's current subpage. A
        // placeholder destination instead gives haptic feedback and stops the flip.
        if (!intraPagerFlip) {
            int index;
            switch (direction) {
                case NEXT:
                    index = currentPage + 1;
                    break;
                case PREVIOUS:
                    index = currentPage - 1;
                    break;
                default:
                    index = currentPage - 1;
                    break;
            }
            PageState destinationPage = renderer.pageAt(index);
            if (!(source == null || source.getPageCount() <= 1 || index >= flippableViews.size() || index < 0)) {
                FlipPage flippableDestinationPage = flippableViews.get(index);
                if (flippableDestinationPage.getChild() == null || flippableDestinationPage.getChild().getTag() != "fake") {
                    PageBitmap bitmap = PageBitmapProvider.get(getContext(), backgroundColor).createBitmap();
                    bitmap.renderPage(flippableDestinationPage.source, flippableDestinationPage.source.getCurrentPage());
                    destinationPage.setBitmap(bitmap);
                    flippableViews.get(index).rendered = false;
                    flippableDestinationPage.textureNeeded = false;
                } else {
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                    return null;
                }
            }
        }
        // FlipView2 starts the actual flip with the prepared destination.
        final PageState flippingPage = super.startFlipWithPage(direction, x, y, autoflip);
        // The placeholder is removed on the main thread at the first FLIPS_IDLE event from this
        // container, and the subscription then ends.
        if (fake) {
            // Remove the placeholder page once the flips are idle
            Observable<FlipManager.FlipEvent> flipsIdle = FlipManager.getFlipEvents().filter(new Func1<FlipManager.FlipEvent, Boolean>() {
                @Override
                public final Boolean call(FlipManager.FlipEvent flipEvent) {
                    return flipEvent.pager == FlipContainer.this && flipEvent.type == FlipManager.FlipEventType.FLIPS_IDLE;
                }
            }).observeOn(AndroidSchedulers.mainThread());
            flipsIdle.subscribe(new ErrorLoggingSubscriber<FlipManager.FlipEvent>() {
                @Override
                final public void onNext(FlipManager.FlipEvent value) {
                    View placeholder = findViewWithTag("fake");
                    removeFlippableView(placeholder);
                    unsubscribe();
                }
            });
        }
        return flippingPage;
    }

    public final FlipTask animateFlip(final float angle, final int duration) {
        lastTouchTime = SystemClock.elapsedRealtime();
        long now = System.currentTimeMillis();
        // Calls arriving less than duration ms after the previous accepted call return null.
        if (now - this.lastAnimateTime < duration) {
            return null;
        }
        this.lastAnimateTime = now;
        int currentViewIndex = getCurrentViewIndex();
        // Bookend pages at the current and next positions get their bitmaps before the flip
        // starts.
        if (renderer.pageAt(currentViewIndex).bookend) {
            renderer.pageAt(currentViewIndex).setBitmap(getPage(currentViewIndex));
        }
        if (renderer.pageAt(currentViewIndex + 1).bookend) {
            renderer.pageAt(currentViewIndex + 1).setBitmap(getPage(currentViewIndex + 1));
        }
        final PageState page = startFlip(FlipManager.Direction.NEXT, 0.0f, 0.0f);
        if (page == null) {
            return null;
        }
        page.flipping = true;
        final FlipTask flipTask = new FlipTask() {
            // currentAngle runs linearly from -sqrt(angle) at t=0 to +sqrt(angle) at t=duration,
            // since initialVelocity is -sqrt(angle) and acceleration is 2*sqrt(angle)/duration.
            private final float initialVelocity = (float) (Math.sqrt(4.0f * angle) / -2.0d);
            private final float acceleration = (this.initialVelocity * -2.0f) / duration;
            private float currentAngle;
            /** Time when the animation was started. */
            private long startTime = System.currentTimeMillis();

            @Override
            public final void run() {
                if (!cancelled) {
                    long time = System.currentTimeMillis() - this.startTime;
                    this.currentAngle = this.initialVelocity + (time * this.acceleration);
                    // The page is lifted by angle - currentAngle² degrees, converted to radians by
                    // dividing by 57.29578 degrees per radian. It starts and ends at PI; for angle
                    // 30, halfway through it reaches PI - 0.524.
                    float normalizedAngle = (float) (Math.PI - (-1.0d * Math.pow(this.currentAngle, 2.0d) + angle) / 57.295780181884766d);
                    page.setAngle(normalizedAngle);
                    // The task reposts every 10 ms until duration has passed, then restores the
                    // page to PI and ends the flip.
                    if (time <= duration || cancelled) {
                        ScreenUtil.postDelayed(10, this);
                        return;
                    }
                    enableFlip();
                    page.setAngle((float) Math.PI);
                    page.flipping = false;
                    page.hasTexture = false;
                    onPageFlipFinished(page);
                }
            }
        };
        ScreenUtil.postDelayed(10, flipTask);
        return flipTask;
    }

    /**
     * cancel only sets a volatile flag. The next tick then stops without restoring the page or
     * calling enableFlip.
     */
    public abstract class FlipTask implements Runnable {
        volatile boolean cancelled;

        public void cancel() {
            this.cancelled = true;
        }
    }
}
