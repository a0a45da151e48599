/*
 * Lets the detail screen ask any page view which item it shows.
 */
package flipboard.gui.item;

import flipboard.model.FeedItem;

/**
 * A page of the detail screen that shows one item; the detail activity asks it which item it shows.
 */
public interface DetailItemView {
    FeedItem getItem();
}
