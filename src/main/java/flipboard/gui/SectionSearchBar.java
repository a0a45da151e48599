/*
 * Turns a search text field into a live search. Each edit that yields a new, non-blank trimmed
 * query starts a fetch, and results reach the registered SearchResultObserver. initListeners, run
 * by every constructor, creates the search service and the callback; of the callback's methods,
 * only the error and categories-more handlers act. Stale responses are dropped by comparing their
 * query with the field's current trimmed text. Clearing the field sends onClear instead of a
 * search.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

import flipboard.model.SearchResultCategory;
import flipboard.model.SearchResultItem;
import flipboard.service.FlapService;
import flipboard.service.SearchResults;
import flipboard.util.FlipLog;

import java.util.List;

public class SectionSearchBar extends FLSearchEditText {
    /**
     * Last trimmed text seen by onTextChanged; it lets edits that change only surrounding spaces
     * skip a new search.
     */
    private String lastQuery = "";
    /**
     * Sent with every fetch; setQueryType affects only later fetches.
     */
    private String queryType = "topic";
    private SearchResults searchService;
    private FlapService.SearchCallback searchListener;
    SearchResultObserver resultObserver;

    public SectionSearchBar(Context context) {
        super(context);
        initListeners();
    }

    public SectionSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public SectionSearchBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initListeners();
    }

    private void initListeners() {
        searchService = new SearchResults();
        searchListener = new FlapService.SearchCallback() {
            @Override
            public final void onSearchDone(String query, long startTime) {
            }

            @Override
            public final void onSearchError(Throwable error, String query, long startTime) {
                // Errors are logged even when no observer is registered; only the forwarding
                // depends on one.
                LOG.warn("search error: %s", error);
                if (resultObserver != null) {
                    resultObserver.onError(error);
                }
            }

            @Override
            public final void onSearchCategories(String query, List<SearchResultCategory> categories) {
            }

            @Override
            public final void onSearchCategoriesMore(String query, List<SearchResultCategory> categories, String searchText) {
                if (resultObserver != null) {
                    String currentQuery = getText().toString().trim();
                    // Example: a response for "ca" that arrives after the user typed "cat" is
                    // ignored, so only the latest query's results are shown.
                    if (query.equals(currentQuery)) {
                        resultObserver.onResults(categories, query);
                    }
                }
            }

            @Override
            public final void onSearchItem(String query, SearchResultItem searchResult) {
            }
        };
    }

    @Override
    protected void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        // Layout previews in edit mode never search.
        if (isInEditMode()) {
            return;
        }
        String query = getText().toString().trim();
        if (query.length() > 0) {
            // Example: "cat" followed by "cat " trims to "cat" again, so no second fetch is made.
            if (!lastQuery.equals(query)) {
                if (SearchResults.isNotBlank(query)) {
                    searchService.fetchSearchResults(query, FlapService.SearchCategory.TYPE_MEDIUM2_MORE, searchListener, queryType);
                }
            }
        } else if (resultObserver != null) {
            // Only the empty case notifies the observer directly; results arrive later through the
            // callback.
            resultObserver.onClear();
        }
        // Updated on every change, including to empty, so retyping the same query after clearing
        // the field searches again.
        lastQuery = query;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public void setSearchResultObserver(SearchResultObserver searchResultObserver) {
        resultObserver = searchResultObserver;
    }

    public interface SearchResultObserver {
        void onResults(List<SearchResultCategory> categories, String query);
        void onError(Throwable error);
        void onClear();
    }

    public static final FlipLog LOG = FlipLog.getLogger("flsearchview");
}
