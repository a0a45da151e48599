/*
 * Builds the search screen and routes user input to its three result views. The inflated layout's
 * ViewFlipper holds a suggestions list, a typeahead list and a results list, and showMode picks
 * which child is visible. Text typed into the input is debounced and sent as an autosuggest
 * request, which feeds typeahead items. Pressing enter, or tapping a suggestion or typeahead row,
 * calls performSearch, which fetches full results. Both paths emit their state through the shared
 * SearchManager, which the child views observe, and the suppressNextSearch flag stops
 * performSearch's own setText from starting another typeahead request.
 */
package flipboard.gui.search

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.ViewFlipper
import rx.Observable
import rx.functions.Func1
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLSearchEditText
import flipboard.service.FlipboardManager
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.subscribeOnIo
import java.util.concurrent.TimeUnit

class SearchController(val activity: FlipboardActivity) {
    val rootView: View = LayoutInflater.from(activity).inflate(R.layout.search_view_new, null)
    /**
     * Set by performSearch just before it writes a query into the input; the next debounced text
     * change sees it, clears it and skips that one request.
     */
    var suppressNextSearch = false
    val searchInput: FLSearchEditText = rootView.findViewById<View>(R.id.search_view_input) as FLSearchEditText
    private val backButton: ImageButton = (rootView.findViewById<View>(R.id.search_view_back_button) as ImageButton)
    private val spinner: ProgressBar = rootView.findViewById<View>(R.id.search_view_spinner) as ProgressBar
    private val resultFlipper: ViewFlipper = rootView.findViewById<View>(R.id.search_view_result_view_flipper) as ViewFlipper
    val searchManager = SearchManager()
    /**
     * Tapping a suggestion or a typeahead row runs the same full search as pressing enter.
     */
    private val suggestionsView = SearchSuggestionsView(activity) { performSearch(this, it) }
    private val typeaheadView = AutoSuggestView(activity, searchManager) { performSearch(this, it) }
    private val resultsView = SearchResultsView(activity, searchManager)

    init {
        backButton.setColorFilter(ColorUtils.getColorFilter(activity, R.color.nav_gray))
        backButton.setOnClickListener {
            activity.finish()
        }

        // Focus the search input and show the keyboard
        searchInput.requestFocus()
        ScreenUtil.showKeyboard(activity, searchInput, 0)

        // The order of these three addView calls fixes the child indexes 0, 1 and 2 that ViewMode
        // relies on; reordering them would make showMode display the wrong list.
        resultFlipper.addView(suggestionsView.recyclerView)
        resultFlipper.addView(typeaheadView.recyclerView)
        resultFlipper.addView(resultsView.list)
        showMode(ViewMode.SUGGESTIONS)

        // Debounce waits until 250 ms pass with no further change. switchMap then drops any
        // request still running for an older query, so a slow reply for "ca" cannot overwrite the
        // reply for "cat".
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(searchInput).debounce(250, TimeUnit.MILLISECONDS).observeOnMainThread().switchMap(Func1 {
            val query = it.toString().trim()
            if (suppressNextSearch) {
                suppressNextSearch = false
                // An inner observable that makes no request, used only to consume the suppressed
                // change.
                return@Func1 Observable.just(null)
            }
            if (query.isNotEmpty()) {
                // Stays true unless a reply arrives, so on an error or an empty completion
                // doOnTerminate still shows the typeahead view with an empty list rather than the
                // previous items.
                var hasFailed = true
                FlipboardManager.instance.flapClient.searchSections(query, "autosuggest").observeOnMainThread().doOnNext {
                    searchManager.states.emit(SearchManager.SearchState.ItemsState(it!!.searchResultItems, query))
                    showMode(ViewMode.TYPEAHEAD)
                    hasFailed = false
                }.doOnTerminate {
                    if (hasFailed) {
                        searchManager.states.emit(SearchManager.SearchState.ItemsState(emptyList(), query))
                        showMode(ViewMode.TYPEAHEAD)
                    }
                }.onErrorResumeNext(Observable.empty())
            } else {
                // An empty or whitespace-only query returns to the suggestions list.
                showMode(ViewMode.SUGGESTIONS)
                Observable.just(null)
            }
        }).subscribe()

        searchInput.setOnKeyListener { _, keyCode, event ->
            if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                performSearch(this, searchInput.text.toString().trim())
            }
            // Returning false leaves the key event unconsumed, so default handling still runs
            // after the search starts.
            false
        }

    }

    /**
     * Changes the flipper only when the requested index differs from the one already shown.
     */
    internal fun showMode(mode: ViewMode) {
        if (resultFlipper.displayedChild != mode.index) {
            resultFlipper.displayedChild = mode.index
        }
    }

    internal enum class ViewMode(val index: Int) {
        SUGGESTIONS(0),
        TYPEAHEAD(1),
        SEARCH_RESULTS(2);
    }

    companion object {

        /**
         * Hides the keyboard, runs the section search on the IO thread and handles the reply on
         * the main thread. It then emits a StreamState and shows the results list. If the query
         * differs from the input text, ignoring case and surrounding spaces (for example a tapped
         * "Cats" while the input holds "ca"), it writes the query into the input and first sets
         * suppressNextSearch so that change does not trigger typeahead. Errors go to an empty
         * handler, so a failed search leaves the screen as it was.
         */
        internal fun performSearch(controller: SearchController, query: String) {
            ScreenUtil.hideKeyboard(controller.activity)
            FlipboardManager.instance.flapClient.client.sectionSearch(query).subscribeOnIo().observeOnMainThread().doOnNext {
                controller.searchManager.states.emit(SearchManager.SearchState.StreamState(it, query))
                controller.showMode(ViewMode.SEARCH_RESULTS)
                if (query.toLowerCase() != controller.searchInput.text.toString().trim().toLowerCase()) {
                    controller.suppressNextSearch = true
                    controller.searchInput.setText(query, TextView.BufferType.EDITABLE)
                }
            }.subscribe({ }, { })
        }
    }
}
