/*
 * Ignores the emitted user and refreshes every watched file on the manager.
 */
package flipboard.service

import rx.functions.Action1

internal class UpdateAction(private val service: FlipboardManager) : Action1<Any> {
    override fun call(user: Any) {
        service.refreshWatchedFiles()
    }
}
