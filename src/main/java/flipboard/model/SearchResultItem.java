/*
 * The row for every search list, whether the server sent it or a screen made it; rows are told
 * apart by comparing feedType with the FEED_TYPE constants. The category fields and weights tell
 * which group a row came from. topicList lets one row carry several topics, and searchTerm with
 * userid fill mention rows. getItemType always returns 9, so the drawer handles every row as a
 * search result whatever its feedType.
 */
package flipboard.model;

import java.util.List;

/**
 * One row of search results: a result from the server (topic, magazine, profile, source), or a
 * row the search screens add themselves (headers, "more", loading, suggestions). feedType tells
 * which; for server results it is the result's category.
 */
public class SearchResultItem extends ContentDrawerListItemBase {
    public static final String FEED_TYPE_TOPIC = "topic";
    public static final String FEED_TYPE_MAGAZINE = "magazine";
    public static final String FEED_TYPE_PROFILE = "profile";
    public static final String FEED_TYPE_SOURCE = "source";
    public static final String FEED_TYPE_AUTO_SUGGEST = "autosuggest";
    public static final String FEED_TYPE_TOP_RESULT = "top_result";
    public static final String FEED_TYPE_3RD_PARTY_RESULT = "3rd_party_result";
    public static final String FEED_TYPE_HEADER_TOP = "header_top";
    public static final String FEED_TYPE_HEADER_SUB = "header_sub";
    public static final String FEED_TYPE_MORE = "more";
    public static final String FEED_TYPE_COLLAPSED = "collapsed";
    public static final String FEED_TYPE_LOADING = "loading";

    /**
     * Compare it with equals against the constants above; a null feedType matches none of them.
     */
    public String feedType;
    /**
     * The section id of the result; for a "more" row the key of the next page, for a suggestion
     * the query.
     */
    public Object remoteid;
    public String imageURL;
    public boolean isFavicon;
    public String service;
    public String titleSuffix;
    public String verifiedType;
    public String magazineAuthor;
    public String metricsDisplay;
    public String bannerColor;
    public String topic;
    /**
     * For a topic: how it can be customized when it is added to a board.
     */
    public String customizationType;

    public String category;
    public String categoryTitle;
    /**
     * Both weights are kept as the server sends them; nothing in this class sorts by them.
     */
    public float categoryWeight;
    /**
     * Name of the list (such as a third-party service) the result's category belongs to.
     */
    public String categoryList;
    public float categoryListWeight;

    /**
     * Topics shown together in one row.
     */
    public List<SearchResultItem> topicList;

    /**
     * For a mention: the text typed after the mention sign, and the user id it stands for.
     */
    public String searchTerm;
    /**
     * Filled together with searchTerm for a mention row, and left null otherwise.
     */
    public String userid;

    /**
     * Returns this class's own field, so getTitleSuffix reports the value parsed into this row.
     */
    @Override
    public String getTitleSuffix() {
        return titleSuffix;
    }

    @Override
    public String getService() {
        return service;
    }

    @Override
    public int getItemType() {
        // The same type for every feedType; screens that need the row's kind read feedType
        // instead.
        return 9;
    }
}
