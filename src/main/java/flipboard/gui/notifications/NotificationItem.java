/*
 * Pairs a feed item with an integer kind for the notifications list; fromFeedItem always gives
 * kind 0, and every constructor call leaves title null.
 */
package flipboard.gui.notifications;

import flipboard.model.FeedItem;

public final class NotificationItem {
    public final int type;
    public final FeedItem item;
    public final String title;

    public static NotificationItem fromFeedItem(FeedItem feedItem) {
        return new NotificationItem(0, feedItem);
    }

    NotificationItem(int type, FeedItem item) {
        this.type = type;
        this.item = item;
        title = null;
    }
}
