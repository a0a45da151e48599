/*
 * Builds a plain header row from a title and a category; getItemType returns 1.
 */
package flipboard.model;

/**
 * A header row that separates groups of drawer items. The category names the group the header
 * stands for (the favorites header is told apart by it).
 */
public class ContentDrawerListItemHeader extends ContentDrawerListItemBase {
    public String category;

    /**
     * The title goes into the inherited field; nothing here checks either argument, so both may be
     * null.
     */
    public ContentDrawerListItemHeader(String title, String category) {
        this.title = title;
        this.category = category;
    }

    @Override
    public int getItemType() {
        return 1;
    }
}
