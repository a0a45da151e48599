/*
 * Username input that rechecks its helper text and validity on every edit. Once a fully valid name
 * has stayed unchanged for 500 ms, it asks the server whether that name is available. Each
 * constructor builds the same Rx pipeline, and replies are kept only while their username still
 * equals the field text. validate uses the cached reply to mark the name available or taken, and
 * other code reads the outcome through valid or isValid.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import flipboard.app.R
import flipboard.model.flapresponse.CheckUsernameResponse
import flipboard.service.FlipboardManager
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class UsernameEditText : FLEditText {
    /**
     * Resolved color values used by showStatus.
     */
    private val colorGray: Int by bindColor(R.color.gray_light)
    private val colorRed: Int by bindColor(R.color.brand_red)

    /**
     * Called after each validation, whether an edit, a server reply or a change to allowEmptyInput
     * triggered it.
     */
    var onStateChanged: () -> Unit = { }

    /**
     * Holds the last validate result, and stays true until the first validation runs.
     */
    var valid = true
    private set

    /**
     * Revalidating in the setter updates the helper text and the state right away instead of
     * waiting for the next edit.
     */
    var allowEmptyInput = false
        set(value) {
            field = value
            validate()
            onStateChanged()
        }

    /**
     * Only successful replies are stored here, and validate uses the stored reply only when its
     * username equals the current text exactly.
     */
    private var lastCheckResponse: CheckUsernameResponse? = null

    constructor(context: Context) : super(context) {
        // Asks the keyboard for ASCII input, which fits the allowed letters, digits and
        // underscore.
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        // textChanges emits the current text when subscribed, so validation also runs once at
        // construction. flatMap keeps earlier requests alive, so a reply for older text can arrive
        // after newer typing, and the username filter discards it. Errors become an empty stream,
        // so one failed request does not end the subscription.
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this)
            .doOnNext(rx.functions.Action1<CharSequence> {
                validate()
                onStateChanged()
            })
            .filter(rx.functions.Func1<CharSequence, Boolean> { isValidUsername(it) })
            .debounce(500, TimeUnit.MILLISECONDS)
            .flatMap { currentText ->
                FlipboardManager.instance.flapClient.client.checkUsernameAvailability(currentText.toString())
                    .subscribeOnIo()
                    .onErrorResumeNext(rx.Observable.empty<CheckUsernameResponse>())
                    .filter(rx.functions.Func1<CheckUsernameResponse, Boolean> { it.username == text.toString() })
                    .observeOnMainThread()
                    .doOnNext(rx.functions.Action1<CheckUsernameResponse> {
                        // Unsuccessful replies are not cached, but they still trigger revalidation
                        // and the callback.
                        if(it.success) {
                            lastCheckResponse = it
                        }

                        validate()
                        onStateChanged()
                    })
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Same pipeline as the one-argument constructor; the imeOptions assignment replaces any value
     * the XML attributes set.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this)
            .doOnNext(rx.functions.Action1<CharSequence> {
                validate()
                onStateChanged()
            })
            .filter(rx.functions.Func1<CharSequence, Boolean> { isValidUsername(it) })
            .debounce(500, TimeUnit.MILLISECONDS)
            .flatMap { currentText ->
                FlipboardManager.instance.flapClient.client.checkUsernameAvailability(currentText.toString())
                    .subscribeOnIo()
                    .onErrorResumeNext(rx.Observable.empty<CheckUsernameResponse>())
                    .filter(rx.functions.Func1<CheckUsernameResponse, Boolean> { it.username == text.toString() })
                    .observeOnMainThread()
                    .doOnNext(rx.functions.Action1<CheckUsernameResponse> {
                        if(it.success) {
                            lastCheckResponse = it
                        }

                        validate()
                        onStateChanged()
                    })
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Same setup again, for inflation with a default style attribute.
     */
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr) {
        imeOptions = EditorInfo.IME_FLAG_FORCE_ASCII
        com.jakewharton.rxbinding.widget.RxTextView.textChanges(this)
            .doOnNext(rx.functions.Action1<CharSequence> {
                validate()
                onStateChanged()
            })
            .filter(rx.functions.Func1<CharSequence, Boolean> { isValidUsername(it) })
            .debounce(500, TimeUnit.MILLISECONDS)
            .flatMap { currentText ->
                FlipboardManager.instance.flapClient.client.checkUsernameAvailability(currentText.toString())
                    .subscribeOnIo()
                    .onErrorResumeNext(rx.Observable.empty<CheckUsernameResponse>())
                    .filter(rx.functions.Func1<CheckUsernameResponse, Boolean> { it.username == text.toString() })
                    .observeOnMainThread()
                    .doOnNext(rx.functions.Action1<CheckUsernameResponse> {
                        if(it.success) {
                            lastCheckResponse = it
                        }

                        validate()
                        onStateChanged()
                    })
            }
            .subscribe(EmptyObserver())
    }

    /**
     * Checks run in order, so the first failing rule picks the message. For example, "ab" is too
     * short, 16 characters are too long, "ab-c" fails on characters, and "abcd" with no matching
     * reply shows checking.
     */
    override fun validate(): Boolean {
        val currentText = text.toString()

        valid = when (currentText) {
            // The user's current username is always accepted
            FlipboardManager.instance.currentUser.getUsernameForService("flipboard") -> {
                showStatus(true, R.string.fl_account_username_status_current)
                true
            }
            else -> {
                when {
                    currentText.isEmpty() -> {
                        if (allowEmptyInput) {
                            showStatus(true, R.string.optional)
                            true
                        } else {
                            showStatus(false, R.string.fl_account_reason_required)
                            false
                        }
                    }
                    currentText.length < USERNAME_MIN_LENGTH -> {
                        showStatus(false, R.string.fl_account_reason_too_short)
                        false
                    }
                    currentText.length > USERNAME_MAX_LENGTH -> {
                        showStatus(false, R.string.fl_account_reason_too_long)
                        false
                    }
                    // Length is already within 3 to 15 here, so this branch catches disallowed
                    // characters, including a blank name such as three spaces.
                    isValidUsername(currentText).not() -> {
                        showStatus(false, R.string.fl_account_reason_invalid_characters)
                        false
                    }
                    currentText == lastCheckResponse?.username -> {
                        // The non-null assertion holds because currentText is never null, so the
                        // equality implies a cached reply.
                        if (lastCheckResponse!!.available) {
                            showStatus(true, R.string.fl_account_username_status_available)
                            true
                        } else {
                            showStatus(false, R.string.fl_account_reason_taken)
                            false
                        }
                    }
                    else -> {
                        // A name that is still waiting for its server reply counts as valid.
                        showStatus(true, R.string.fl_account_username_status_checking)
                        true
                    }
                }
            }
        }

        return valid
    }

    /**
     * Returns the stored result without rerunning the checks.
     */
    override fun isValid() = valid

    /**
     * Sets the helper message and colors it gray for acceptable states or red for errors.
     */
    private fun showStatus(useGray: Boolean, messageResId: Int) {
        setHelperText(context.getString(messageResId))
        helperTextColor = if (useGray) {
            colorGray
        } else {
            colorRed
        }
    }

    companion object {
        const val USERNAME_MIN_LENGTH = 3
        const val USERNAME_MAX_LENGTH = 15

        /**
         * Used with matches(), so the whole text must be 3 to 15 letters, digits or underscores.
         */
        val usernamePattern: Pattern = Pattern.compile(
            "[a-zA-Z0-9_]{" + USERNAME_MIN_LENGTH + "," + USERNAME_MAX_LENGTH + "}"
        )
        /**
         * Same character set, but with a minimum of one character.
         */
        val partialUsernamePattern: Pattern = Pattern.compile(
            "[a-zA-Z0-9_]{" + 1 + "," + USERNAME_MAX_LENGTH + "}"
        )

        /**
         * The blank check comes first, so null never reaches the matcher and the non-null
         * assertion cannot fail.
         */
        fun isValidUsername(text: CharSequence?): Boolean {
            return !text.isNullOrBlank() && usernamePattern.matcher(text!!).matches()
        }
    }
}
