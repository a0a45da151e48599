/*
 * Keeps one TOCPage per screenful of sections inside a flip container and rebuilds the pages from
 * the current user's sections when they change. refresh() first collects every existing tile by
 * section, then gives each page its slice of the list, so tiles move between pages rather than
 * being made again. Each touch gesture gets a new TileDragger that sees every event and carries
 * the edit state over from the last one. A drop writes the tile order back through the user's
 * moveSection. Back presses and user events are listened for only while the group is attached.
 */
package flipboard.gui.toc;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.app.flip.FlipContainer;
import flipboard.app.flip.FlipPage;
import flipboard.gui.RefreshViewConfigFactory;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Observer;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tablet home: the user's sections as tiles on flippable TOC pages. The first page is the
 * cover stories page, and the last page ends with the more tile. A long press on a tile starts
 * editing: tiles can then be dragged to another cell of their page or removed, until editing is
 * left again.
 */
public class TileGroup extends FlipContainer implements DynamicGridLayout.OnOrderChangedListener {

    public static final FlipLog log = FlipLog.getLogger("toc");

    private final FlipboardActivity activity;
    /**
     * Pages in flip order; pages are added to and removed from this list and the flip container
     * together, so the two stay in step.
     */
    private final List<TOCPage> pages = new ArrayList<>();
    /**
     * The drag of the current gesture. A new one is made at each touch down and starts in the
     * state the last one ended in, so editing lasts from one gesture to the next.
     */
    DynamicGridLayout.TileDragger dragger;
    /**
     * Registered on attach and removed on detach, so a detached group no longer refreshes on user
     * events.
     */
    private Observer<User, User.UserEventType, Object> userObserver;

    public TileGroup(FlipboardActivity activity) {
        super(activity, RefreshViewConfigFactory.INSTANCE.createRefreshConfig());
        this.activity = activity;
        setShouldHaveFlipToRefresh(false);
        // Pages must exist before the dragger is made, since the dragger is given the grids of the
        // pages that refresh builds.
        refresh(false);
        dragger = new DynamicGridLayout.TileDragger(this, getGrids(), currentPage, null);
    }

    public List<TOCPage> getPages() {
        return pages;
    }

    /**
     * Lays the user's sections out on the pages again: the first page holds the cover stories
     * and the first tiles, each further page is filled up, and the last page keeps a cell for
     * the more tile. Tiles of sections that are still followed are kept and moved, not made
     * again. Pages that are no longer needed are removed, and the current page stays in range.
     *
     * @param animate whether the change of pages is flipped to (true) or jumped to
     */
    public void refresh(boolean animate) {
        User user = FlipboardManager.getInstance().getCurrentUser();
        // A copy, so putting the cover stories first does not change the user's own list.
        List<Section> sections = new ArrayList<>(user.sections);
        // The cover stories section always ends up first, even for an empty list; for example,
        // user sections [A, B] become [cover, A, B].
        if (sections.isEmpty() || !sections.get(0).isCoverStories()) {
            sections.add(0, user.coverStoriesSection);
        }
        boolean tablet = FlipboardManager.getInstance().isTablet();

        // Every tile now on a page is collected by section, so setSections can take an existing
        // tile for a section instead of making a new one; what is left afterwards is stale.
        Map<Section, TocTileContainer> detachedTiles = new HashMap<>();
        for (TOCPage page : pages) {
            DynamicGridLayout grid = page.tileGrid;
            for (int i = grid.getChildCount() - 1; i >= 0; i--) {
                View child = grid.getChildAt(i);
                if (child instanceof TocTileContainer) {
                    detachedTiles.put(((TocTileContainer) child).section, (TocTileContainer) child);
                }
            }
        }

        int pageIndex = 0;
        int start = 0;
        while (true) {
            // Existing pages are used again in order, and a new page is made only past the end of
            // the list. The cover story layout is chosen only for the first page on a tablet.
            TOCPage page = pageIndex < pages.size() ? pages.get(pageIndex) : addPage(pageIndex == 0 && tablet);
            DynamicGridLayout grid = page.tileGrid;
            // The cover stories page shows the cover stories in its first two cells; the cover
            // stories section goes to that page too, but not as a tile.
            int tiles = grid.rows * grid.columns - (grid.coverStoryPage ? 2 : 0);
            int extra = page instanceof TOCCoverStoryPageTablet ? 1 : 0;
            // Example: a 3x3 grid marked as the cover story page on the tablet page has tiles = 9
            // - 2 = 7 and extra = 1, so with 20 sections it takes sections 0 to 7 and end is 8; a
            // following 3x3 plain page then takes 9 more.
            int end = Math.min(sections.size(), start + extra + tiles);
            // The last page keeps a cell for the more tile, so a full last page hands its last
            // section on to one more page.
            if (end == sections.size() && end - start - extra >= tiles && end > start + extra) {
                end--;
            }
            // The loop stops only when a page's slice reaches the end of the list.
            boolean last = end == sections.size();
            page.setMaxTiles(tiles);
            // A copy of the slice, because subList is only a view of the local list.
            page.setSections(new ArrayList<>(sections.subList(start, end)), detachedTiles);
            page.setLast(last);
            pageIndex++;
            start = end;
            if (last) {
                break;
            }
        }
        // Tiles left over belong to sections that are no longer followed.
        for (TocTileContainer tile : detachedTiles.values()) {
            if (tile.getParent() instanceof DynamicGridLayout) {
                ((DynamicGridLayout) tile.getParent()).removeView(tile);
            }
        }
        // Pages after the last one filled are taken off the end of both the list and the flip
        // container.
        while (pages.size() > pageIndex) {
            TOCPage page = pages.remove(pages.size() - 1);
            removeFlippableView(page);
        }
        for (TOCPage page : pages) {
            // Page numbers shown count from 1; index 0 of three pages shows as 1 of 3.
            page.updatePaginator(pages.indexOf(page) + 1, pages.size());
        }
        // When pages were removed from under the current page, the view moves to the new last
        // page, flipping if animate is true and jumping if it is false.
        if (currentPage >= pages.size()) {
            if (animate) {
                flipToPage(pages.size() - 1, true);
            } else {
                setCurrentViewIndex(pages.size() - 1);
            }
        }
        // Tiles were placed after their pages were added: the current page's tiles become active
        // (and load their pictures), the others inactive.
        updateViewVisibility();
        log.debug("TOC refreshed: %d sections on %d pages", sections.size(), pages.size());
    }

    /**
     * Inflated with this group as parent for its layout parameters but not attached;
     * addFlippableView attaches it. Pages are only ever appended, so the list order is the flip
     * order.
     */
    private TOCPage addPage(boolean coverStoryPage) {
        int layout = coverStoryPage ? R.layout.toc_cover_story_page_tablet : R.layout.toc_page;
        TOCPage page = (TOCPage) LayoutInflater.from(activity).inflate(layout, this, false);
        page.setTocView(this);
        pages.add(page);
        addFlippableView(page);
        return page;
    }

    /**
     * A new list on each call, so a dragger keeps the grids as they were when it was made; after a
     * refresh, the next touch down gives the new dragger the new grids.
     */
    private List<DynamicGridLayout> getGrids() {
        List<DynamicGridLayout> grids = new ArrayList<>(pages.size());
        for (TOCPage page : pages) {
            grids.add(page.tileGrid);
        }
        return grids;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Only a down makes a new dragger, so all events of one gesture reach the same one;
            // handing on the old drag state keeps editing going from one gesture to the next.
            dragger = new DynamicGridLayout.TileDragger(this, getGrids(), currentPage, dragger != null ? dragger.dragState : null);
        }
        // The dragger only follows the touch here; it never consumes the event.
        dragger.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While a tile is dragged the gesture belongs to the tile and does not flip the page.
        if (dragger != null && dragger.isDragging() && dragger.dragState == DynamicGridLayout.TileState.dragging) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    public boolean isEditing() {
        // Every state but normal counts as editing, dragging included.
        return dragger != null && dragger.dragState != DynamicGridLayout.TileState.normal;
    }

    /**
     * Leaves editing: every tile on every page goes back to normal.
     */
    public void exitEditing() {
        if (dragger != null && isEditing()) {
            // Every tile goes back to normal; the state field is reset as well, so the next
            // gesture's dragger starts outside editing.
            dragger.updateTileStates(DynamicGridLayout.TileState.normal, DynamicGridLayout.TileState.normal);
            dragger.dragState = DynamicGridLayout.TileState.normal;
        }
    }

    /**
     * A dragged tile was dropped: the user's sections take the order the tiles now have, page
     * after page.
     */
    @Override
    public void onOrderChanged() {
        // Sections in the order their tiles now sit, page by page; a section whose tile turns up
        // twice is kept only at its first place.
        List<Section> order = new ArrayList<>();
        // The drop has put each grid's children in the order of their cells (the tiles may
        // still be moving there).
        for (TOCPage page : pages) {
            DynamicGridLayout grid = page.tileGrid;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                if (tile instanceof TocTileContainer && !order.contains(((TocTileContainer) tile).section)) {
                    order.add(((TocTileContainer) tile).section);
                }
            }
        }
        User user = FlipboardManager.getInstance().getCurrentUser();
        List<Section> sections = user.sections;
        // The user's list may start with the cover stories, which are not a tile.
        int offset = !sections.isEmpty() && sections.get(0).isCoverStories() ? 1 : 0;
        for (int to = 0; to < order.size(); to++) {
            // The position is looked up in the user's list on every step, and a section not found
            // there is skipped.
            int from = sections.indexOf(order.get(to));
            if (from >= 0 && from != to + offset) {
                user.moveSection(from, to + offset);
            }
        }
    }

    public void animateTileFlip(TocTileView newTile, TocTileView oldTile, FlipPage page, Runnable callback) {
        updateTileWithFlip(newTile, oldTile, page, callback);
    }

    /**
     * Looks at every page, not only the current one.
     */
    public boolean isPreviewShowing() {
        for (TOCPage page : pages) {
            if (page.getLatestSectionPreview() != null) {
                return true;
            }
        }
        return false;
    }

    public void hidePreview() {
        // Called on every page, because any of them may hold the preview.
        for (TOCPage page : pages) {
            page.hideSectionPreview();
        }
    }

    /**
     * Back leaves editing first, then closes a preview, and only then flips back to the first
     * page.
     */
    @Override
    public boolean handleBackPressed() {
        if (isEditing()) {
            exitEditing();
            return true;
        }
        if (isPreviewShowing()) {
            hidePreview();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on attach and removed on detach, so back presses reach this group only while
        // it is attached.
        activity.addOnBackPressedListener(this);
        // Sections added, removed or moved anywhere are laid out again.
        userObserver = new Observer<User, User.UserEventType, Object>() {
            @Override
            public void onEvent(User user, User.UserEventType type, Object value) {
                switch (type) {
                    case SECTIONS_CHANGED:
                    case SECTION_ADDED:
                    case SECTION_REMOVED:
                        // The refresh changes views, so it runs through the UI thread whatever
                        // thread sent the event; all other event types are ignored.
                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Page changes caused by user events are flipped to, not jumped
                                // to.
                                refresh(true);
                            }
                        });
                        break;
                }
            }
        };
        FlipboardManager.getInstance().getCurrentUser().addObserver(userObserver);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        activity.removeOnBackPressedListener(this);
        // The null check lets a detach without an earlier attach, or a second detach, pass without
        // error.
        if (userObserver != null) {
            FlipboardManager.getInstance().getCurrentUser().removeObserver(userObserver);
            userObserver = null;
        }
    }
}
