/*
 * Holds one event stream of search states that the controller emits into and the result views
 * observe; each state carries either typeahead items or a full result stream.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem
import flipboard.model.SearchResultStream
import flipboard.toolbox.rx.EventSubject

class SearchManager() {
    val states = EventSubject<SearchState>()

    abstract sealed class SearchState {
        class ItemsState(val items: List<SearchResultItem>, val query: String) : SearchState()
        class StreamState(val stream: SearchResultStream?, private val query: String) : SearchState()

    }

    companion object {}
}
