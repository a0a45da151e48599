/*
 * Holds one group of search results as the server sends it: name, title, result items, a key for
 * more results, and a flag for where local results go.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

/**
 * A category of search results; moreResult, when set, is the key for more results of it.
 */
public class SearchResultCategory extends BaseModel {
    public String category;
    public String categoryTitle;
    public List<SearchResultItem> searchResultItems;
    public String moreResult;
    /**
     * Results found on the device are shown right after this category.
     */
    public boolean showLocalResultNext;
}
