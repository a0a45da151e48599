/*
 * One entry of a service's section list. A folder entry turns its nested items into drawer
 * children on demand, and toString gives the entry as JSON.
 */
package flipboard.model;

import com.google.gson.annotations.SerializedName;
import flipboard.base.JsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * An entry of a service's section list: a feed that can be opened, or a folder whose entries come
 * with it (items) or are fetched page by page (pageKey).
 */
public class SectionListItem extends ContentDrawerListItemSection {
    /**
     * "feed" or "folder".
     */
    public String type;
    public String pageKey;
    public List<SectionListItem> items;
    /**
     * Whether the entry is a default share target of its service.
     */
    @SerializedName("default")
    public boolean _default;

    @Override
    public List<ContentDrawerListItem> getChildren() {
        // null tells the caller that the entry opens no nested list, as for a feed, or for a
        // folder whose entries are fetched by pageKey.
        if (items == null) {
            return null;
        }
        // The copy is made once and cached, so items changed after the first call are not
        // reflected. Example: a folder with three items yields a three-row children list on every
        // call.
        if (children == null) {
            children = new ArrayList<ContentDrawerListItem>(items);
        }
        return children;
    }

    @Override
    public int getItemType() {
        return 8;
    }

    /**
     * The item as JSON, so it can be handed to another screen and read back.
     */
    @Override
    public String toString() {
        return JsonHelper.toJson(this);
    }
}
