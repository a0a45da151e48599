/*
 * The page is the single parent of its source's view and notices every change to it: invalidations
 * and layout requests both go through contentChanged. contentChanged sets the capture flags and
 * asks a parent FlipContainer for a texture update, while dispatchDraw clears pending and records
 * when the page last drew. setVisible and dispatchDraw together keep settled, which is true only
 * once a shown page has drawn while visible.
 */
package flipboard.app.flip;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

/**
 * One page of a {@link FlipContainer}: a frame around the view of its {@link PageSource}. It keeps
 * the bookkeeping the container needs to decide when the page's picture has to be captured again
 * for the flip renderer.
 */
public class FlipPage extends FrameLayout {

    /** Where the page's content comes from; null for an empty page. */
    public final PageSource source;
    /** Position of the page in its container. */
    public int index;
    /** The page takes part in flips and tile animations. */
    public boolean flippable = true;
    /** The source holds several pages that are flipped through inside this one. */
    public final boolean isGroup;
    /** The page is the one its container shows. */
    public boolean primary;
    /** Views inside the page may scroll before an enclosing pager takes the drag. */
    public boolean scrollEnabled = true;
    /** The page has drawn itself since it was last made visible. */
    public boolean settled;
    /** The content changed and the page has not drawn since. */
    public boolean pending;
    /** The page drew itself; {@link #renderTime} is when. */
    public boolean rendered;
    /**
     * Wall-clock milliseconds, as is textureTime, so the two can be compared with each other.
     */
    public long renderTime;
    /** The content changed after the last capture; {@link #textureTime} is when it last changed. */
    public boolean textureNeeded;
    public long textureTime;

    public FlipPage(Context context, PageSource source, int index) {
        super(context);
        this.source = source;
        this.index = index;
        // Fixed at construction from the source's page count at that moment.
        isGroup = source != null && source.getPageCount() > 1;
        View view = source != null ? source.getView() : null;
        if (view != null) {
            // addView requests a layout, so a new page already starts with textureNeeded and
            // pending set; no container is told yet because the page has no parent.
            addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    /** The page's content view, or null for an empty page. */
    public final View getChild() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    /** Shows or hides the page; a page shown again counts as not settled until it has drawn. */
    public final void setVisible(boolean visible) {
        primary = visible;
        if (visible) {
            settled = false;
        }
        // INVISIBLE rather than GONE keeps the page laid out at its size, so a hidden page still
        // has the width and height that findBitmap needs.
        setVisibility(visible ? VISIBLE : INVISIBLE);
    }

    /** The page or its content asked for a new layout that has not happened yet. */
    public final boolean needsLayout() {
        View child = getChild();
        return isLayoutRequested() || (child != null && child.isLayoutRequested());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        rendered = true;
        renderTime = System.currentTimeMillis();
        pending = false;
        // A draw while the page is not visible updates rendered and pending but leaves settled as
        // it was.
        if (getVisibility() == VISIBLE) {
            settled = true;
        }
    }

    @Override
    public void onDescendantInvalidated(View child, View target) {
        super.onDescendantInvalidated(child, target);
        contentChanged();
    }

    @Override
    public void requestLayout() {
        super.requestLayout();
        contentChanged();
    }

    /** Marks the captured picture as out of date and asks the container for a new capture. */
    private void contentChanged() {
        textureNeeded = true;
        textureTime = System.currentTimeMillis();
        pending = true;
        ViewParent parent = getParent();
        // Without a FlipContainer parent, only the flags change.
        if (parent instanceof FlipContainer) {
            ((FlipContainer) parent).scheduleTextureUpdate();
        }
    }
}
