/*
 * Holds the search result rows that one part of a streamed section search returned.
 */
package flipboard.model.flapresponse;

import flipboard.base.BaseModel;
import flipboard.model.SearchResultItem;

import java.util.List;

/**
 * One part of a streamed section search: the results found for it.
 */
public class SectionSearchResponse extends BaseModel {
    public List<SearchResultItem> searchResultItems;
}
