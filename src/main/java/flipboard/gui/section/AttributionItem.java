/*
 * Item views bind, style, measure and place an attribution through this one interface, whatever
 * view class implements it. The View-like methods let them size and position it without casting it
 * to a view.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;
import flipboard.service.Section;

/**
 * A view that shows who posted an item (author, service, social counts) under or over the item.
 * Implemented by views, so the view calls the item views make on it are declared here too.
 */
public interface AttributionItem {

    void bind(Section section, FeedItem item);

    /**
     * True when the attribution sits on a dark background (over an image), so it draws light.
     */
    void setInverted(boolean inverted);

    void setId(int id);

    void setVisibility(int visibility);

    void measure(int widthMeasureSpec, int heightMeasureSpec);

    int getMeasuredWidth();

    int getMeasuredHeight();

    void layout(int l, int t, int r, int b);
}
