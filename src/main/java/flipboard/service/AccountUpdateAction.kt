/*
 * Copies a fetched UserInfo's services, read-later services and magazines into the current user,
 * then broadcasts FLIPBOARD_ACCOUNT_UPDATED with that user.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.model.UserInfo

internal class AccountUpdateAction(private val service: FlipboardManager) : Action1<Any> {
    override fun call(data: Any) {
        // The cast throws ClassCastException if the emitted item is not a UserInfo.
        val info = data as UserInfo
        service.currentUser.updateAccounts(info.myServices, info.myReadLaterServices)
        service.currentUser.setMagazines(info.magazines)
        service.notifyObservers(FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_UPDATED, service.currentUser)
    }
}
