/*
 * Lets the drawer treat every row alike. It switches on getItemType to pick a layout, reads the
 * text, icon and flags to fill that layout, and calls getChildren to decide whether a tap opens a
 * nested list.
 */
package flipboard.model;

import java.util.List;

/**
 * A row of the content drawer (content guide, service lists, accounts, search results). The item
 * type tells the drawer how to draw and open a row: 1 header, 2 account, 3 folder, 4 content
 * guide section, 5 service, 8 service list item, 9 search result, 10 guide edition switch,
 * 12 search result header, 13 header with edition switch, 14 carousel.
 */
public interface ContentDrawerListItem {
    /**
     * Implementations return a fixed number from the list above; a new row type needs a new number
     * that the drawer knows.
     */
    int getItemType();

    String getTitle();

    void setTitle(String title);

    String getName();

    String getDescription();

    String getIcon();

    String getTitleSuffix();

    int getUnreadCount();

    boolean isDisabled();

    boolean hideImageURL();

    boolean isInvisible();

    void setIsInvisible(boolean isInvisible);

    String getService();

    boolean isVerified();

    /**
     * The rows shown when the item is opened, or null when it opens no list.
     */
    List<ContentDrawerListItem> getChildren();

    boolean isFolder();

    boolean canEdit();
}
