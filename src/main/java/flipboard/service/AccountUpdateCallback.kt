/*
 * Handles the result of an account refresh request. On success it copies the returned services and
 * magazines into the current user, reports SyncStatus.SUCCEEDED to the stored observer and then
 * broadcasts FLIPBOARD_ACCOUNT_UPDATED. On failure it logs the sub-error and reports one of two
 * failure statuses, along with the server message.
 */
package flipboard.service

import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.util.FlipLog

internal class AccountUpdateCallback(private val service: FlipboardManager, private val observer: Observer<*, *, *>) : FlapService.LoginCallback() {
    override fun onSuccess(info: UserInfo) {
        service.currentUser.updateAccounts(info.myServices, info.myReadLaterServices)
        service.currentUser.setMagazines(info.magazines)
        // The observer is held with wildcard types, so this cast is unchecked and the type
        // arguments are not verified here.
        @Suppress("UNCHECKED_CAST")
        (observer as Observer<FlipboardManager, FlipboardManager.SyncStatus, String?>)
                .onEvent(service, FlipboardManager.SyncStatus.SUCCEEDED, null)
        service.notifyObservers(FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_UPDATED, service.currentUser)
    }

    override fun onFailure(errorCode: Int, subError: Int, message: String) {
        FlipLog.MAIN.warn("failure [%s]: %s", subError, message)
        // An error code of 0 is reported as FAILED_WITH_MESSAGE and any other code as FAILED. For
        // example, code 0 gives FAILED_WITH_MESSAGE and code 1102 gives FAILED.
        if (errorCode == 0) {
            @Suppress("UNCHECKED_CAST")
            (observer as Observer<FlipboardManager, FlipboardManager.SyncStatus, String?>)
                    .onEvent(service, FlipboardManager.SyncStatus.FAILED_WITH_MESSAGE, message)
        } else {
            @Suppress("UNCHECKED_CAST")
            (observer as Observer<FlipboardManager, FlipboardManager.SyncStatus, String?>)
                    .onEvent(service, FlipboardManager.SyncStatus.FAILED, message)
        }
    }
}
