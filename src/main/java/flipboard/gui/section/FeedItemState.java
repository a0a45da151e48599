/*
 * Pairs a feed item with its page position and footer title; pageIndex and pageCount stay -1 until
 * assigned.
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;

public final class FeedItemState {
    public final FeedItem item;
    public int pageIndex = -1;
    public int pageCount = -1;
    public String footerTitle;
    String sectionRemoteId;
    String sectionTitle;

    public FeedItemState(FeedItem item) {
        this.item = item;
    }
}
