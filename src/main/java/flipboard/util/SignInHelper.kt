package flipboard.util

import flipboard.app.R
import flipboard.experiments.ExperimentTracker
import flipboard.io.FavoritesManager
import flipboard.model.UserInfo
import flipboard.service.AccountSyncListener
import flipboard.service.FlipboardManager
import flipboard.service.LoginResultCallback
import flipboard.service.User
import flipboard.service.UserInfoSubscriber
import flipboard.toolbox.Observer
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import rx.functions.Action1

/**
 * Provides a common implementation to handle the result of signing in to Flipboard and
 * connecting social accounts. Callbacks will be invoked on the UI thread.
 */
object SignInHelper {

    /**
     * Methods to perform user sign-in.
     */
    enum class SignInMethod {
        flipboard,
        facebook,
        facebookaccountkit,
        google,
        samsung,
        twitter
    }

    class SignInCredentials(val email: String, val username: String?, val password: String,
                            val optionalName: String?,
                            val hasOptionalName: Boolean, val signUp: Boolean) {
        /** Set when the credentials came from Smart Lock: a saved credential, or else a sign-in hint. */
        @JvmField var usedSmartLock = false
        @JvmField var savedCredential = false
    }

    interface SignInResultListener {
        /**
         * Signal that sign-in has concluded and has either:
         *
         * * Successfully performed a full sign-in to Flipboard with given user info
         * * Successfully connected to external service with info provided for full Flipboard login.
         *
         * @param method                    The method used to sign in or connect.
         * @param hasUserIdToLogin          Signals if there are valid credentials for full login
         * @param signInCredentials         If provided, contains credentials for full Flipboard
         *                                  sign in.
         */
        fun onResult(method: SignInMethod, hasUserIdToLogin: Boolean, signInCredentials: SignInCredentials?)

        /**
         * Signal that the given method has failed.
         *
         * @param errorMsg The error message that can be displayed to the user.
         */
        fun onError(errorMsg: String?)
    }

    fun notifyFailure(signInResultListener: SignInResultListener, method: SignInMethod, errorMsg: String?,
                              errorCode: String?, isSignIn: Boolean) {
        logDisplayError(errorCode, method, isSignIn)
        // The failure is logged before the listener is told, and onError runs on the UI thread.
        FlipboardManager.instance.runOnUiThread { signInResultListener.onError(errorMsg) }
    }

    /**
     * Converts an identifier string of a particular OAuth service to a [SignInMethod]
     */
    fun fromIdentifier(serviceIdentifier: String): SignInMethod {
        // "googleplus" maps to google; "flipboard" has no entry and throws like any unknown
        // identifier.
        return when (serviceIdentifier) {
            "facebook" -> SignInMethod.facebook
            "facebookaccountkit" -> SignInMethod.facebookaccountkit
            "googleplus" -> SignInMethod.google
            "samsung" -> SignInMethod.samsung
            "twitter" -> SignInMethod.twitter
            else -> throw IllegalArgumentException("Service '$serviceIdentifier' is not supported!")
        }
    }

    /**
     * Signs in to Flipboard with a username or email and password.
     */
    fun signInWithPassword(usernameOrEmail: String, password: String, newInterestsJson: String?,
                           resultListener: SignInResultListener) {
        val flipboard = FlipboardManager.instance

        // The Observer receives the request status as event and, on success, the UserInfo as
        // value; on failure value is the error text.
        val afterSuccessfulSignIn = Observer<FlipboardManager, FlipboardManager.RequestStatus, Any> { source, event, value ->
            val status = event as FlipboardManager.RequestStatus?
            if (status == FlipboardManager.RequestStatus.SUCCEEDED) {
                // hasToc is passed as hasUserIdToLogin, and the password credentials are handed
                // back so the caller can finish a full sign-in; optionalName carries the interests
                // JSON.
                postResult(resultListener, SignInMethod.flipboard, (value as UserInfo).hasToc,
                        SignInCredentials(usernameOrEmail, null, password, newInterestsJson, newInterestsJson != null, false))
            } else {
                // A failed connect is logged as a sign-up error, since isSignIn is false here.
                postError(resultListener, SignInMethod.flipboard, value as String?, null, false)
            }
        }
        // build the sign in api request
        subscribeOnIo(flipboard.flapClient.client.connect(usernameOrEmail, null, password, null, "flipboard", newInterestsJson))
                .subscribe(UserInfoSubscriber(flipboard, afterSuccessfulSignIn))
    }

    /**
     * Signs in to Flipboard using the Flipboard sign in endpoint.
     */
    fun signInWithCredentials(userCredential: SignInCredentials, resultListener: SignInResultListener) {
        val flipboard = FlipboardManager.instance

        val afterSuccessfulSignIn = Observer<FlipboardManager, FlipboardManager.LoginStatus, Any> { source, event, value ->
            val status = event as FlipboardManager.LoginStatus?
            // notify listeners
            if (status == FlipboardManager.LoginStatus.SUCCEEDED) {
                // login succeeded
                flipboard.refreshAccounts()
                // hasUserIdToLogin is always true on this path because the login itself has
                // already succeeded.
                postResult(resultListener, SignInMethod.flipboard, true, userCredential)
            } else {
                // Each status maps to a user-facing message; a null status and any status not
                // listed fall back to the generic retry text.
                val message: String?
                if (status != null) {
                    when (status) {
                        FlipboardManager.LoginStatus.OFFLINE -> message = flipboard.appContext.getString(R.string.fl_account_login_failed_offline_message)
                        FlipboardManager.LoginStatus.MAINTENANCE -> message = flipboard.appContext.getString(R.string.under_construction_msg)
                        // ACCOUNT_DISABLED shows the text passed back with the status rather than
                        // a local string, so it may be null.
                        FlipboardManager.LoginStatus.ACCOUNT_DISABLED -> message = value as String?
                        FlipboardManager.LoginStatus.WRONG_CREDENTIALS -> {
                            message = flipboard.appContext.getString(R.string.generic_unauthorized_err_msg)
                        }
                        else -> message = flipboard.appContext.getString(R.string.please_try_again_later)
                    }
                } else {
                    message = flipboard.appContext.getString(R.string.please_try_again_later)
                }
                // No error code is passed, so the logged usage event carries a null type.
                postError(resultListener, SignInMethod.flipboard, message, null, true)
            }
        }
        flipboard.flapClientCore.login(flipboard.currentUser, userCredential.email,
                userCredential.password, LoginResultCallback(flipboard, afterSuccessfulSignIn))
    }

    private fun postResult(listener: SignInResultListener, method: SignInMethod, hasUserIdToLogin: Boolean,
                           credentials: SignInCredentials?) {
        // Listener callbacks are always dispatched to the UI thread, whichever thread delivered
        // the response.
        FlipboardManager.instance.runOnUiThread { listener.onResult(method, hasUserIdToLogin, credentials) }
    }

    private fun postError(listener: SignInResultListener, method: SignInMethod, errorMsg: String?, errorCode: String?, isSignIn: Boolean) {
        return notifyFailure(listener, method, errorMsg, errorCode, isSignIn)
    }

    internal class UserInfoCallback<T>(private val listener: SignInResultListener, private val method: SignInMethod, private val isSignIn: Boolean) : Action1<T> {

        override fun call(response: T) {
            // A null response and a response with success false are reported separately, so the
            // logged error type tells the two apart.
            val userInfo = response as UserInfo?

            if (userInfo == null) {
                postError(listener, method, "Unexpected null response from flap", "empty_flap_response",
                        isSignIn)
                return
            }

            if (!userInfo.success) {
                // The errorcode is stringified for logging, and the server's own message is shown
                // to the user.
                postError(listener, method, userInfo.errormessage, userInfo.errorcode.toString(),
                        isSignIn)
                return
            } else {
                // Experiments are updated only for successful responses, before the new user is
                // installed.
                ExperimentTracker.setServerExperiments(userInfo.experiments)
            }

            val flipboard = FlipboardManager.instance
            // The result is posted only once account sync reports back, not right after setUser;
            // credentials are null because the user is already signed in.
            val observer = Observer<Any, Any, Any> { source, event, value ->
                if (isSignIn) {
                    FlipboardManager.instance.refreshAccounts()
                }

                postResult(listener, method, userInfo.hasToc, null)
            }
            // The new User must hold its services before setUser so the observers of the manager
            // see a complete account.
            val user = User(userInfo.userid)
            user.updateAccounts(userInfo.myServices, userInfo.myReadLaterServices)
            flipboard.setCurrentUser(user)
            flipboard.currentUser.fetchMagazines()

            // load favorites
            FavoritesManager.fetchFavorites().subscribe(EmptyObserver())
            // The sync observer is attached last, after the magazine and favorites fetches have
            // started.
            flipboard.currentUser.addObserver(AccountSyncListener(flipboard, observer))
        }
    }

    internal class ErrorCallback<T>(private val listener: SignInResultListener, private val method: SignInMethod, private val isSignIn: Boolean) : Action1<T> {

        override fun call(error: T) {
            // Only Throwables are expected here; any other type fails the cast with
            // ClassCastException.
            val throwable = error as Throwable

            // The throwable message is used both as the text shown to the user and as the logged
            // error type.
            postError(listener, method, throwable.message, throwable.message, isSignIn)
        }

    }

    /**
     * Tracks when we show errors to users.
     */
    fun logDisplayError(errorString: String?, signInMethod: SignInMethod, isSignIn: Boolean) {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.display_error,
                UsageEvent.EventCategory.general)
        usageEvent.set(UsageEvent.CommonEventData.type, errorString)
        usageEvent.set(UsageEvent.CommonEventData.target_id, signInMethod)
        // nav_from separates sign-in failures from sign-up failures in the same display_error
        // event.
        usageEvent.set(UsageEvent.CommonEventData.nav_from, if (isSignIn) "signin" else "signup")
        usageEvent.submit()
    }

}
