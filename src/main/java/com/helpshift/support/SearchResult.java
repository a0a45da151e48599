/*
 * Holds one FAQ for search. The text fields and matched terms can be set after construction, while
 * the referenced titles are fixed.
 */
package com.helpshift.support;

import java.util.List;

/**
 * A FAQ as search sees it: title, body, publish id, the titles of the FAQs it refers to, and the
 * search terms that matched it (to highlight).
 */
public final class SearchResult {
    public String publishId;
    public String title;
    public String body;
    /**
     * Null until it is set, since the constructor leaves it unset.
     */
    public List<String> searchTerms;
    private final List<String> refTitles;

    public SearchResult(String publishId, String title, String body, List<String> refTitles) {
        this.publishId = publishId;
        this.title = title;
        this.body = body;
        this.refTitles = refTitles;
    }

    /**
     * Returns the list that was given to the constructor, not a copy.
     */
    public final List<String> getRefTitles() {
        return refTitles;
    }
}
