package flipboard.gui.section;

import flipboard.model.FeedItem;

public final class FeedItemState {
    public final FeedItem item;
    /**
     * -1 marks an index not yet assigned.
     */
    public int sectionIndex = -1;
    public int itemIndex = -1;
    public String serviceName;
    String sectionSubtitle;
    String sectionTitle;

    public FeedItemState(FeedItem item) {
        this.item = item;
    }
}
