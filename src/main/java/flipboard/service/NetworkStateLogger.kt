/*
 * Logs each emitted NetworkState through the manager's logger, with "network " in front.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.io.NetworkState

internal class NetworkStateLogger(private val service: FlipboardManager) : Action1<Any> {
    override fun call(state: Any) {
        service.logger.info("network " + (state as NetworkState))
    }
}
