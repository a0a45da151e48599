/*
 * Is the contract for views that page through items one at a time. Moving to an item either
 * animates the page turns or jumps straight there.
 */
package flipboard.flip;

import android.view.View;

/**
 * A view that shows one item at a time and moves between items by turning pages.
 */
public interface ItemBundle {

    /** Turns to the item at {@code position}; {@code smooth} animates every page in between. */
    void flipToItem(int position, boolean smooth);

    int getCurrentItem();

    View getCurrentView();

    /** Jumps to the item at {@code position} without a page turn animation. */
    void setCurrentItem(int position);
}
