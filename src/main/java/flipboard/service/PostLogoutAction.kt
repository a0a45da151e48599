/*
 * Cleanup after logout. It registers the trending searches watched file with a new loader, logs
 * out everything, then deletes the "cookies" file in the app files directory.
 */
package flipboard.service

import rx.functions.Action0
import java.io.File

internal class PostLogoutAction(private val service: FlipboardManager) : Action0 {
    override fun call() {
        service.loadWatchedFile("trendingSearches.json", TrendingSearchesLoader(service))
        service.logoutAll(null)
        // Any exception from the delete is printed and swallowed, so it does not propagate out of
        // call().
        try {
            File(service.appContext.filesDir, "cookies").delete()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
}
