/*
 * Holds one row of the search suggestion list: its text, whether it is the header, and whether it
 * is a recent or a trending search.
 */
package flipboard.model;

/**
 * A row of the search suggestions: a recent or trending search, or the header above them.
 */
public class SuggestedSearchItem {
    public static final String TYPE_RECENT = "recent";
    public static final String TYPE_TRENDING = "trending";

    public String itemText;
    public boolean isHeaderTitle;
    /**
     * TYPE_RECENT or TYPE_TRENDING.
     */
    public String type;

    /**
     * Leaves every field at its default (null text and type, false header flag), for code that
     * fills them later.
     */
    public SuggestedSearchItem() {
    }

    public SuggestedSearchItem(String itemText, boolean isHeaderTitle, String type) {
        this.itemText = itemText;
        this.isHeaderTitle = isHeaderTitle;
        this.type = type;
    }
}
