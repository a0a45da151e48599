/*
 * Shows full search results in a vertical RecyclerView backed by SearchResultAdapter. It watches
 * SearchManager's states and rebuilds the list only for StreamState events. ItemsState events from
 * typeahead are ignored here.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import flipboard.activities.FlipboardActivity
import flipboard.model.SearchResultItem
import flipboard.toolbox.observeOnMainThread
import flipboard.util.bindToView

class SearchResultsView(activity: FlipboardActivity, searchManager: SearchManager) {
    val recyclerView = RecyclerView(activity)
    /**
     * The same instance as recyclerView, exposed under the name the controller adds to its
     * flipper.
     */
    val list: RecyclerView = recyclerView
    val adapter = SearchResultAdapter(activity)

    init {
        recyclerView.layoutManager = LinearLayoutManager(activity, OrientationHelper.VERTICAL, false)
        recyclerView.adapter = adapter
        searchManager.states.observe().bindToView(recyclerView).observeOnMainThread().doOnNext {
            if (it is SearchManager.SearchState.StreamState) {
                val categories = it.stream?.stream
                // A missing stream or category list leaves the previous results in place.
                if (categories != null) {
                    // Cleared first so each result fully replaces the last one. Each category
                    // becomes a header, its items, then an optional see-all row: category A with
                    // two items and a more link, plus B with one item, gives [header A, a1, a2,
                    // see all A, header B, b1].
                    adapter.items = emptyList()
                    for (category in categories) {
                        val headerItem = SearchResultItem()
                        headerItem.title = category.categoryTitle
                        headerItem.feedType = SearchResultItem.FEED_TYPE_HEADER_SUB
                        headerItem.category = category.category
                        adapter.items += headerItem
                        adapter.items += category.searchResultItems
                        // The see-all row exists only when the category has a more link, which it
                        // keeps in remoteid.
                        if (category.moreResult != null) {
                            val item = SearchResultItem()
                            item.feedType = SearchResultItem.FEED_TYPE_MORE
                            item.remoteid = category.moreResult
                            item.title = category.categoryTitle
                            adapter.items += item
                        }
                        adapter.notifyDataSetChanged()
                        recyclerView.scrollToPosition(0)
                    }
                }
            }
        }.subscribe()
    }
}
