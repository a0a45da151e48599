/*
 * A watched-file listener that parses the trending searches payload as a list of strings and
 * stores it on the manager. Load errors and maintenance failures are only logged.
 */
package flipboard.service

import flipboard.base.JsonHelper
import flipboard.base.SuggestionListTypeToken

internal class TrendingSearchesLoader(private val service: FlipboardManager) : WatchedFile.Listener {

    override fun onData(name: String, data: ByteArray, maintenance: Boolean) {
        var list: List<String>? = JsonHelper.read(data, StringListType())
        // A payload that parses to null is stored as an empty list, so this loader never sets
        // trendingSearches to null.
        if (list == null) {
            list = emptyList<String>()
        }
        service.trendingSearches = list
    }

    override fun onLoadError(msg: String) {
        service.logger.warn("fail loading trendingSearches: %s", msg)
    }

    override fun onFailure(msg: String) {
        service.logger.warn("fail loading trendingSearches, maintenance: %s", msg)
    }

    private class StringListType : SuggestionListTypeToken<List<String>>()
}
