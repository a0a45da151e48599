/*
 * labelFor tests the item's kind in a fixed order and returns the first match. An item that is,
 * for example, both a video and a post is therefore labelled "video". Posts are split by whether
 * they have an image, and anything unmatched is "other".
 */
package flipboard.gui.section;

import flipboard.model.FeedItem;

/**
 * Short labels for the kind of view an item is shown as, for page-group log lines.
 */
final class ItemTypeLabels {

    private ItemTypeLabels() {
    }

    static String labelFor(FeedItem item) {
        if (item.isSectionCover()) {
            return "section cover";
        } else if (item.isVideo()) {
            return "video";
        } else if (item.isAudio()) {
            return "audio";
        } else if (item.isAlbum()) {
            return "album";
        } else if (item.isImage()) {
            return "image";
        } else if (item.isStatus()) {
            return "status";
        } else if (item.isSection()) {
            return "section";
        } else if (item.isPost()) {
            return item.hasImage() ? "post with image" : "text post";
        }
        return "other";
    }
}
