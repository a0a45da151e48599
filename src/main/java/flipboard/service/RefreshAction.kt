/*
 * Ignores the event, schedules a state sync for the current user, then refreshes every watched
 * file.
 */
package flipboard.service

import rx.functions.Action1

internal class RefreshAction(private val service: FlipboardManager) : Action1<Any> {
    override fun call(event: Any) {
        service.currentUser.scheduleStateSync()
        service.refreshWatchedFiles()
    }
}
