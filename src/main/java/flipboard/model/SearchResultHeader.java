/*
 * Header row above search results, with a Top or Sub kind and the service and category list it
 * heads; getItemType returns 12.
 */
package flipboard.model;

/**
 * A header row above search results in the drawer: the top header shows the service's icon, the
 * others the category title.
 */
public class SearchResultHeader extends ContentDrawerListItemBase {
    public enum HeaderType {
        Top, Sub
    }

    public HeaderType type;
    public String service;
    public String categoryList;

    @Override
    public int getItemType() {
        return 12;
    }
}
