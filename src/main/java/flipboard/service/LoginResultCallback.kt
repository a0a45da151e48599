/*
 * Turns a login response into a LoginStatus for the stored observer. A successful response builds
 * a new User, makes it current, starts magazine and favorites fetches, and waits for that user's
 * first sync outcome before reporting SUCCEEDED. Maintenance is reported at once. Failures are
 * also reported at once, with the status chosen from the error code, the sub-error and the network
 * state.
 */
package flipboard.service

import flipboard.io.FavoritesManager
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.EmptyObserver

internal class LoginResultCallback(private val service: FlipboardManager, private val observer: Observer<*, *, *>) : FlapService.LoginCallback() {

    /**
     * Reports SUCCEEDED and broadcasts FLIPBOARD_ACCOUNT_LOGGED_IN after either sync outcome. An
     * arg that is not a UserEventType throws on the cast.
     */
    private inner class LoginSyncListener : Observer<Any, Any, Any?> {
        override fun onEvent(sender: Any, arg: Any, data: Any?) {
            val type = arg as User.UserEventType
            if (type == User.UserEventType.SYNC_FAILED || type == User.UserEventType.SYNC_SUCCEEDED) {
                @Suppress("UNCHECKED_CAST")
                (observer as Observer<FlipboardManager, FlipboardManager.LoginStatus, String?>).onEvent(service, FlipboardManager.LoginStatus.SUCCEEDED, null)
                service.notifyObservers(FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_LOGGED_IN, null)
            }
        }
    }

    override fun onSuccess(info: UserInfo) {
        val user = User(info.userid)
        user.updateAccounts(info.myServices, info.myReadLaterServices)
        user.setMagazines(info.magazines)
        // The new user becomes current before the calls below, which read service.currentUser.
        service.currentUser = user
        service.currentUser.fetchMagazines()
        FavoritesManager.fetchFavorites().subscribe(EmptyObserver())
        // Nothing is reported to the observer in this method. The report comes only when this user
        // later emits SYNC_FAILED or SYNC_SUCCEEDED.
        service.currentUser.addSyncListener(LoginSyncListener())
    }

    override fun onMaintenance() {
        @Suppress("UNCHECKED_CAST")
        (observer as Observer<FlipboardManager, FlipboardManager.LoginStatus, String?>).onEvent(service, FlipboardManager.LoginStatus.MAINTENANCE, null)
    }

    override fun onFailure(errorCode: Int, subError: Int, message: String) {
        val status: FlipboardManager.LoginStatus
        // For example, code 1107 with sub-error 3111 gives ACCOUNT_DISABLED, and code 1102 with
        // sub-error 0 gives WRONG_CREDENTIALS.
        when (errorCode) {
            // Credential errors; sub-error 3111 marks a disabled account
            1102, 1107 -> if (subError == 3111) {
                status = FlipboardManager.LoginStatus.ACCOUNT_DISABLED
            } else {
                status = FlipboardManager.LoginStatus.WRONG_CREDENTIALS
            }
            else -> if (!service.networkManager.isEnabled()) {
                status = FlipboardManager.LoginStatus.OFFLINE
            } else {
                status = FlipboardManager.LoginStatus.FAILED
            }
        }

        // Every failure path passes the server message along with the chosen status.
        @Suppress("UNCHECKED_CAST")
        (observer as Observer<FlipboardManager, FlipboardManager.LoginStatus, String?>).onEvent(service, status, message)
    }
}
