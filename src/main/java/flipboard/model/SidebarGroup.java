/*
 * Models a group of feed items shown either as a sidebar or as a pagebox, with render hints
 * deciding which. getPageboxHints scans the hints for the first pagebox type, and samePage uses it
 * to decide whether two groups belong on the same page. Items start as an empty list and are
 * appended or cleared in place.
 */
package flipboard.model;

import flipboard.base.BaseModel;
import flipboard.toolbox.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a group of items to be displayed in a pagebox.
 */
public class SidebarGroup extends BaseModel {
    public static final String USAGE_TYPE_MAGAZINE = "magazines";

    public String title;
    public String description;
    public String service;
    public String type;
    public List<Metric> metrics;
    public String groupId;

    public List<RenderHints> renderHints;
    public String usageType;
    public String impressionValue;

    public boolean showInline;
    /**
     * Starts empty with room for ten items, so hasItems is false until addItems runs.
     */
    public List<FeedItem> items = new ArrayList<>(10);

    public void clearItems() {
        // Empties the existing list in place, so callers holding the list from getItems see it
        // empty as well.
        this.items.clear();
    }

    public RenderHints getPageboxHints() {
        // Returns the first hint whose type is one of the listed pagebox cases. Sidebar,
        // pageboxSingle and unknown types are skipped, and null comes back when nothing matches or
        // renderHints is null. For hints typed sidebar then pageboxList, the second is returned.
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                // A null type has to be skipped here, since switching on a null String throws.
                if (hints.type != null) {
                    switch (hints.type) {
                        case RenderHints.PAGEBOX_GRID:
                        case RenderHints.PAGEBOX_LIST:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_PEOPLE:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS:
                        case RenderHints.PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES:
                        case RenderHints.PAGEBOX_EXPANDABLE:
                        case RenderHints.PAGEBOX_CAROUSEL:
                        case RenderHints.PAGEBOX_CREATE_ACCOUNT:
                        case RenderHints.PAGEBOX_ADD_SERVICE:
                        case RenderHints.PAGEBOX_FIND_FRIENDS:
                        case RenderHints.PAGEBOX_COMPLETE_PROFILE:
                            return hints;
                        case RenderHints.SIDEBAR:
                        default:
                            // Ignore
                            break;
                    }
                }
            }
        }

        return null;
    }

    public boolean hasItems() {
        // Also guards against items being set to null, since the field is public.
        return items != null && !items.isEmpty();
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public void addItems(List<FeedItem> newItems) {
        // Appends to the existing list; a null argument makes addAll throw a NullPointerException.
        items.addAll(newItems);
    }

    public void setImpressionValue(String value) {
        this.impressionValue = value;
    }

    /**
     * Returns true if the pagebox is the same page as the new pagebox.
     * <p/>
     * If one is a sidebar and another isn't, then they're obviously not the same page.
     * If one is a pagebox and another isn't, then they aren't the same page either.
     */
    public boolean samePage(SidebarGroup newPagebox) {
        if (newPagebox == null) {
            return false;
        }

        // When both hints are non-null, only pageIndex decides: indexes 2 and 2 match, while 2 and
        // 3 do not.
        RenderHints pageboxHints = getPageboxHints();
        RenderHints newPageHints = newPagebox.getPageboxHints();

        // if one is a sidebar and another isn't, then they're obviously not the same page
        if (!(pageboxHints != null && newPageHints != null)) {
            // Reached when at least one side has no pagebox hints: two groups without them count
            // as the same page, while one with and one without do not.
            return (pageboxHints == newPageHints);
        }

        // two pages are the same only if they have the same page number
        return getPageboxHints().pageIndex == newPagebox.getPageboxHints().pageIndex;
    }

    public boolean isMagazineUsageType() {
        // Calling equals on the constant means a null usageType returns false.
        return USAGE_TYPE_MAGAZINE.equals(usageType);
    }

    public static String getPageboxNavFrom(String pageType) {
        // Prefixes the page type, so "grid" gives "pagebox_grid".
        return "pagebox_" + pageType;
    }

    public static class RenderHints extends BaseModel {
        public static final String PAGEBOX_SUGGESTED_FOLLOW_PEOPLE = "pageboxSuggestedFollows";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAG_MAKERS = "recommendedMagmakers";
        public static final String PAGEBOX_SUGGESTED_FOLLOW_MAGAZINES = "recommendedMagazines";
        public static final String PAGEBOX_GRID = "pageboxGrid";
        public static final String PAGEBOX_LIST = "pageboxList";
        public static final String PAGEBOX_EXPANDABLE = "pageboxExpandable";
        public static final String PAGEBOX_CAROUSEL = "pageboxCarousel";
        public static final String PAGEBOX_SINGLE = "pageboxSingle";
        public static final String PAGEBOX_CREATE_ACCOUNT = "pageboxCreateAccount";
        public static final String PAGEBOX_ADD_SERVICE = "pageboxAddService";
        public static final String PAGEBOX_FIND_FRIENDS = "pageboxFindFriends";
        public static final String PAGEBOX_COMPLETE_PROFILE = "pageboxCompleteProfile";
        /**
         * Lists the four pagebox types for adding a service, creating an account, finding friends
         * and completing a profile.
         */
        public static final List<String> EDU_MODULES = StringUtil.asList(new String[]{PAGEBOX_ADD_SERVICE, PAGEBOX_CREATE_ACCOUNT, PAGEBOX_FIND_FRIENDS, PAGEBOX_COMPLETE_PROFILE});

        public static final String SIDEBAR = "sidebar";

        /**
         * samePage compares this value to tell two pageboxes apart.
         */
        public int pageIndex;
        public String textColor;
        public String titleColor;
        public String backgroundColor;
        public String style;
        public Image backgroundImage;
        public String type;
        public String highlightedColor;
        public Image logoImage;
        public boolean showImages;
        public boolean alwaysShowMore;
        public String dividerColor;
    }
}
