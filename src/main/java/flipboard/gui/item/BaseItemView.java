/*
 * Base for item views built around one FeedItem that is fixed at construction. A subclass supplies
 * a layout id and calls inflateLayout to fill itself, and every child is then laid out over the
 * whole view.
 */
package flipboard.gui.item;

import android.content.Context;
import android.widget.FrameLayout;

import flipboard.app.flip.FlipPage;
import flipboard.model.FeedItem;

public abstract class BaseItemView extends FrameLayout implements DetailItemView {
    public final FeedItem item;

    protected BaseItemView(Context context, FeedItem item) {
        super(context);
        this.item = item;
    }

    protected abstract int getLayoutId();

    protected void onLayoutInflated() {
        // Will be overridden if anything is needed
    }

    /**
     * Inflates the getLayoutId() layout directly into this view and then runs the onLayoutInflated
     * hook, so overrides of the hook can already find the inflated children.
     */
    protected final void inflateLayout() {
        final int containerLayoutId = getLayoutId();
        inflate(getContext(), containerLayoutId, this);
        onLayoutInflated();
    }


    /**
     * onLayout override. Layout all children with the same dimensions as this view.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = getChildCount(); --i >= 0; ) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    public final boolean isGroupItem() {
        // Returns true whenever the parent is not a FlipPage; otherwise the page's isGroup flag
        // decides.
        return getParent() instanceof FlipPage ? ((FlipPage) getParent()).isGroup : true;
    }
}
