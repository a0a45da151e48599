/*
 * Wraps a search response as the ordered list of its result categories.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

/**
 * All categories of a search answered in one response.
 */
public class SearchResultStream extends BaseModel {
    public List<SearchResultCategory> stream;
}
