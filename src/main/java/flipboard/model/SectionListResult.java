/*
 * Holds one page of a service's section list together with the key of the following page.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a service's section list; pageKey asks for the next page and is null on the last.
 */
public class SectionListResult extends BaseModel {
    public List<SectionListItem> results;
    public String pageKey;

    /**
     * The results as drawer rows, or null when the server sent none.
     */
    public List<ContentDrawerListItem> getItems() {
        // A new list on each call, so changing it leaves results untouched. The copy also turns a
        // List of SectionListItem into a List of ContentDrawerListItem, which a cast cannot do
        // because Java lists are not covariant.
        return results == null ? null : new ArrayList<ContentDrawerListItem>(results);
    }
}
