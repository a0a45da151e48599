package flipboard.service

import flipboard.toolbox.Observer

/**
 * Reports login success once sync ends, whether it failed or succeeded; other events are ignored.
 */
internal class AccountSyncListener(private val service: FlipboardManager, private val observer: Observer<*, *, *>) : Observer<User, User.UserEventType, Any?> {

    override fun onEvent(src: User, arg1: User.UserEventType, arg2: Any?) {
        val type = arg1 as User.UserEventType
        if (type == User.UserEventType.SYNC_FAILED || type == User.UserEventType.SYNC_SUCCEEDED) {
            val result = FlipboardManager.LoginStatus.SUCCEEDED
            @Suppress("UNCHECKED_CAST")
            (observer as Observer<FlipboardManager, FlipboardManager.LoginStatus, String?>).onEvent(service, result, null)
            service.notifyObservers(FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
        }
    }
}
