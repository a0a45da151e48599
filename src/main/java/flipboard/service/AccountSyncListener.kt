/*
 * Turns a user's sync outcome into a login result. When the user reports SYNC_FAILED or
 * SYNC_SUCCEEDED, the held observer gets LoginStatus.SUCCEEDED and the manager broadcasts
 * FLIPBOARD_ACCOUNT_LOGGED_IN. Every other user event is ignored.
 */
package flipboard.service

import flipboard.toolbox.Observer

internal class AccountSyncListener(private val service: FlipboardManager, private val observer: Observer<*, *, *>) : Observer<User, User.UserEventType, Any?> {

    override fun onEvent(src: User, event: User.UserEventType, value: Any?) {
        if (event == User.UserEventType.SYNC_FAILED || event == User.UserEventType.SYNC_SUCCEEDED) {
            @Suppress("UNCHECKED_CAST")
            (observer as Observer<FlipboardManager, FlipboardManager.LoginStatus, String?>).onEvent(service, FlipboardManager.LoginStatus.SUCCEEDED, null)
            service.notifyObservers(FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
