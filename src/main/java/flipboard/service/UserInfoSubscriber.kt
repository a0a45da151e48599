/*
 * Turns a user-info response into events for the observer. Errors, null responses and unsuccessful
 * responses are reported as FAILED_WITH_MESSAGE. On success, the server experiments are stored and
 * a nested userInfo replaces the outer one. If the user ids differ, the current user is replaced
 * and synced. Accounts and magazines are then set on whichever user is current, SUCCEEDED is
 * reported, and observers of the manager are told an account was created.
 */
package flipboard.service

import flipboard.experiments.ExperimentTracker
import flipboard.model.UserInfo
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.EmptyObserver

class UserInfoSubscriber(private val flipboardManager: FlipboardManager,
                         private val observer: Observer<FlipboardManager, FlipboardManager.RequestStatus, Any>) : EmptyObserver<UserInfo>() {
    override fun onError(e: Throwable) {
        observer.onEvent(flipboardManager, FlipboardManager.RequestStatus.FAILED_WITH_MESSAGE, null)
    }

    override fun onNext(userInfo: UserInfo?) {
        var result = userInfo
        if (result == null) {
            observer.onEvent(flipboardManager, FlipboardManager.RequestStatus.FAILED_WITH_MESSAGE, "Unexpected null response from flap")
        } else if (result.success) {
            ExperimentTracker.setServerExperiments(result.experiments)
            // flatten result.userInfo if present
            if (result.userInfo != null) {
                result = result.userInfo
            }
            // Switch to the returned user if it differs from the current one
            if (result!!.userid != flipboardManager.currentUser.uid) {
                flipboardManager.setCurrentUser(User(result.userid))
                flipboardManager.currentUser.sync()
            }
            flipboardManager.currentUser.updateAccounts(result.myServices, result.myReadLaterServices)
            flipboardManager.currentUser.setMagazines(result.magazines)
            observer.onEvent(flipboardManager, FlipboardManager.RequestStatus.SUCCEEDED, result)
            flipboardManager.notifyObservers(FlipboardManager.ObserverEvent.FLIPBOARD_ACCOUNT_CREATED, flipboardManager.currentUser)
        } else {
            // A missing error message is passed on as an empty string.
            observer.onEvent(flipboardManager, FlipboardManager.RequestStatus.FAILED_WITH_MESSAGE, result.errormessage ?: "")
        }
    }
}
