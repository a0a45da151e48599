/*
 * Runs the sign-in and account-creation screen, where a ViewFlipper moves between a page of
 * provider buttons, an email-or-username page with a password step, and a profile-details page.
 * flowState records which page is shown, and inputMode records which sub-step of the email page is
 * active. Provider sign-ins go through SignInController, which reports back through
 * onLoginSucceeded, onTokenReceived, onSignInError and onCancelled; the email page asks the server
 * about the typed text and then calls SignInHelper itself. An existing user ends in a finish with
 * a logged-in result, while a new account sets a pending-details preference and moves to the
 * details page. That page sends a profile update and clears the preference on success, so a later
 * launch with the preference still set resumes on the details page.
 */
package flipboard.activities

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.util.Patterns
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewFlipper

import com.google.firebase.perf.metrics.AppStartTrace
import com.rengwuxian.materialedittext.validation.METValidator
import com.rengwuxian.materialedittext.validation.RegexpValidator

import flipboard.app.R
import flipboard.gui.AvatarChooserComponent
import flipboard.gui.FLEditText
import flipboard.gui.IconButton
import flipboard.gui.SimpleTextWatcher
import flipboard.gui.UsernameEditText
import flipboard.gui.bindColor
import flipboard.gui.bindString
import flipboard.gui.bindView
import flipboard.gui.dialog.FLAlertDialog
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.UserInfo
import flipboard.model.flapresponse.CheckEmailResponse
import flipboard.service.AccountUpdateAction
import flipboard.service.ActivityDialogs
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.login.GoogleLogin
import flipboard.service.login.SignInController
import flipboard.service.login.SignInResultListener
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.ErrorLoggingSubscriber
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.FirstLaunchHelper
import flipboard.util.FirstLaunchHelper2
import flipboard.util.FlipboardUtils
import flipboard.util.SignInHelper
import flipboard.util.bindToActivity

/**
 * Implements three listener interfaces so SignInController and SignInHelper can report straight to
 * the activity; onCreate passes this to SignInController, and onLoginSucceeded passes this to
 * SignInHelper.signInWithCredentials.
 */
class AccountLoginActivity : FlipboardActivity(), SignInResultListener, GoogleLogin.CredentialResultListener,
        SignInHelper.SignInResultListener {
    /**
     * Created in onCreate before any button handler is set; onActivityResult forwards every result
     * to it, so it has to exist before any result arrives.
     */
    lateinit var loginHelper: SignInController
    /**
     * Binds the same view id as viewFlipper, and is used only to move the whole screen in onCreate
     * and finish.
     */
    private val contentLayout: View by bindView(R.id.account_login_viewflipper)
    private val viewFlipper: ViewFlipper by bindView(R.id.account_login_viewflipper)
    private val buttonsHeaderTextView: TextView by bindView(R.id.account_login_buttons_header)
    private val buttonsSubheaderTextView: TextView by bindView(R.id.account_login_buttons_subheader)
    private val emailButton: IconButton by bindView(R.id.account_login_email_button)
    private val phoneButton: IconButton by bindView(R.id.account_login_phone_button)
    private val googleSsoButton: View by bindView(R.id.account_login_google_button)
    private val facebookSsoButton: View by bindView(R.id.account_login_facebook_button)
    private val twitterSsoButton: View by bindView(R.id.account_login_twitter_button)
    private val samsungSsoButton: View by bindView(R.id.account_login_samsung_button)
    private val tosAndPrivacyTextView: TextView by bindView(R.id.account_login_tos_and_privacy_policy)

    private val emailHeaderTextView: TextView by bindView(R.id.account_login_email_header)
    private val emailSubheaderTextView: TextView by bindView(R.id.account_login_email_subheader)
    private val usernameOrEmailEditText: FLEditText by bindView(R.id.account_login_username_or_email)
    private val avatarImageView: ImageView by bindView(R.id.account_login_avatar)

    private val fullNameEditText: FLEditText by bindView(R.id.account_login_full_name)
    lateinit var avatarChooserComponent: AvatarChooserComponent
    private val usernameEditText: UsernameEditText by bindView(R.id.account_login_username)
    private val passwordEditText: FLEditText by bindView(R.id.account_login_password)
    private val helpLinkTextView: TextView by bindView(R.id.account_login_help_link)
    private val emailNextButton: IconButton by bindView(R.id.account_login_email_next_button)
    private val detailsNextButton: IconButton by bindView(R.id.account_login_details_next_button)

    /**
     * Parsed from a string resource on first use; toInt throws if that resource does not hold a
     * plain integer.
     */
    private val userFullNameMaxLength: Int by lazy { getString(R.string.user_full_name_max_length).toInt() }

    private val colorWhite: Int by bindColor(R.color.white)
    private val colorWhite30: Int by bindColor(R.color.white_30)
    private val validateErrorRequired: String by bindString(R.string.fl_account_reason_required)
    private val validateErrorInvalidEmail: String by bindString(R.string.fl_account_reason_invalid_email)
    private val validateErrorPasswordLength: String by bindString(R.string.password_minimum_length_info)
    private val validateErrorTooLong: String by bindString(R.string.fl_account_reason_too_long)

    private val loadingTextSigningIn: String by bindString(R.string.signing_in)
    private val loadingTextCreatingAccount: String by bindString(R.string.fl_account_progress_create)

    /**
     * Starts from the intent extra, but applyInitialMode and the password steps of applyInputMode
     * rewrite it. At submit time it therefore follows the server's answer about whether the typed
     * account exists.
     */
    var isLoginMode: Boolean = false
    var isFirstLaunch: Boolean = false
    var navFrom: String? = null

    private var initializedFromBriefing = false
    /**
     * Set after any successful sign-in, or when resuming a pending details page; onDestroy logs an
     * unsuccessful exit only while it is still false.
     */
    private var signedInFlag = false
    /**
     * Filled only by prefillCredentials and passed to both sign-in calls in submitCredentials; in
     * login mode, whether it is non-null is also passed into SignInCredentials.
     */
    private var avatarUrl: String? = null

    /**
     * Tracks the page viewFlipper shows and is changed only through showStep, so the two stay in
     * step; its usageName goes into the enter and exit usage events.
     */
    private var flowState: SignInStep = SignInStep.BUTTONS
    /**
     * Decides what emailNextButton does, which fields dataWatcher checks, and what the back button
     * does on the email page.
     */
    private var inputMode: LoginStep = LoginStep.INPUT_EMAIL

    override fun getScreenName(): String
        = "account_login"

    override fun onCreate(savedInstanceState: Bundle?) {
        // Reports the create time to the Firebase start-up trace, matching the calls in onStart
        // and onResume.
        AppStartTrace.setLauncherActivityOnCreateTime(javaClass.name)
        super.onCreate(savedInstanceState)
        swipeEnabled = false
        setContentView(R.layout.account_login_full_screen)
        SectionCoverHelper.setTermsText(tosAndPrivacyTextView)
        val intent = intent
        // The keys match those written by createIntent; missing extras default to false and
        // navFrom to null.
        isLoginMode = intent.getBooleanExtra("extra_is_login", false)
        isFirstLaunch = intent.getBooleanExtra("in_first_launch", false)
        initializedFromBriefing = intent.getBooleanExtra("extra_initialized_from_briefing", false)
        navFrom = intent.getStringExtra("extra_nav_from")

        loginHelper = SignInController(this, initializedFromBriefing, this)
        phoneButton.visibility = View.GONE
        emailButton.setCenterIconAndTextTogether(false)

        // Each attach call returns false when that provider cannot be used here, and its button is
        // then hidden; the Twitter result is not checked, so that button stays visible.
        if (!loginHelper.attachGoogleHandler(this))
            googleSsoButton.visibility = View.GONE

        if (!loginHelper.attachFacebookHandler())
            facebookSsoButton.visibility = View.GONE

        loginHelper.attachTwitterHandler()

        if (!loginHelper.attachSamsungHandler())
            samsungSsoButton.visibility = View.GONE

        // Stays disabled until dataWatcher finds valid input.
        emailNextButton.isEnabled = false
        // Any edit of the address drops back to the address-only step, which hides and empties the
        // password field, so a password step chosen for one address does not carry over to
        // another. This watcher is added before dataWatcher, so dataWatcher sees INPUT_EMAIL after
        // such an edit.
        usernameOrEmailEditText.addTextChangedListener(object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                applyInputMode(LoginStep.INPUT_EMAIL)
            }
        })

        val dataWatcher = object : SimpleTextWatcher() {
            override fun afterTextChanged(s: Editable) {
                // On the address step only the address field must validate; on a password step
                // both must. For example, a valid address with the five-character password "abc12"
                // leaves the button disabled.
                val valid = when (inputMode) {
                    LoginStep.INPUT_EMAIL -> usernameOrEmailEditText.validate()
                    else -> usernameOrEmailEditText.validate() && passwordEditText.validate()
                }
                emailNextButton.isEnabled = valid
                // A disabled button also dims its text to the 30% white colour.
                emailNextButton.setTextColor(if (valid) colorWhite else colorWhite30)
            }
        }

        usernameOrEmailEditText.addTextChangedListener(dataWatcher)
        passwordEditText.addTextChangedListener(dataWatcher)

        detailsNextButton.isEnabled = false

        // One updater is shared by the full-name text watcher and the username state callback, so
        // a change in either field re-evaluates the details button.
        val updater =  SubmitButtonUpdater()
        fullNameEditText.addTextChangedListener(SubmitButtonTextWatcher(updater))
        usernameEditText.onStateChanged = StateChangeCallback(updater)

        // add validators
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
                .addValidator(emailValidator)
        // A password must be non-blank and at least 6 characters long: "abc12" fails, "abc123"
        // passes.
        passwordEditText.addValidator(nonEmptyValidator)
                .addValidator(object : METValidator(validateErrorPasswordLength) {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        return text.length >= 6
                    }
                })
        // A full name must be non-blank and at most userFullNameMaxLength characters; the length
        // is counted on the untrimmed text.
        fullNameEditText.addValidator(nonEmptyValidator)
                .addValidator(object : METValidator(validateErrorTooLong) {
                    override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                        return text.length <= userFullNameMaxLength
                    }
                })
        // The username may be left empty; the details button handler then sends a null username.
        usernameEditText.allowEmptyInput = true

        usernameOrEmailEditText.setFloatingLabelText(null)

        // The component gets focusFirstEmptyField as a callback, so focus moves to the name or
        // username field after an avatar is picked.
        avatarChooserComponent = AvatarChooserComponent(this, avatarImageView, this::focusFirstEmptyField)

        // Pending details are resumed only for a signed-in user with the pending flag still set, so
        // a completed account never lands back on the details page.
        val showDetailsOnResume = (FlipboardManager.instance.currentUser.hasValidUid()
                && FlipboardManager.instance.preferences.getBoolean(PENDING_DETAILS_PREF, false))

        // Resume case: signedInFlag is set so onDestroy does not log an abandoned exit, and
        // sign-up mode is forced before jumping to the details page.
        if (showDetailsOnResume) {
            signedInFlag = true
            applyInitialMode(false)
            showDetailsInput()
        } else {
            applyInitialMode(isLoginMode)
            // The enter event is logged only on a fresh start, not when resuming the details page.
            FirstLaunchHelper2.logEnterEvent(isFirstLaunch, isLoginMode, flowState.usageName, navFrom)
        }

        emailButton.setOnClickListener {
            FirstLaunchHelper2.logConnectTap(isFirstLaunch, navFrom, SignInHelper.SignInMethod.flipboard)
            // without a Google handler there are no saved credentials to request
            if (!loginHelper.requestSmartLockCredentials(isLoginMode)) {
                // With null, prefillCredentials empties the fields and then falls back to the
                // device's Google account email.
                prefillCredentials(null)
            }
        }

        phoneButton.setOnClickListener {
            loginHelper.signIn(SignInHelper.SignInMethod.facebookaccountkit, isFirstLaunch, isLoginMode, navFrom)
            overridePendingTransition(R.anim.slide_in_from_end, R.anim.slide_out_to_end)
        }

        googleSsoButton.setOnClickListener {
            loginHelper.signIn(SignInHelper.SignInMethod.google, isFirstLaunch, isLoginMode, navFrom)
        }

        facebookSsoButton.setOnClickListener {
            loginHelper.signIn(SignInHelper.SignInMethod.facebook, isFirstLaunch, isLoginMode, navFrom)
        }

        twitterSsoButton.setOnClickListener {
            loginHelper.signIn(SignInHelper.SignInMethod.twitter, isFirstLaunch, isLoginMode, navFrom)
        }

        samsungSsoButton.setOnClickListener {
            loginHelper.signIn(SignInHelper.SignInMethod.samsung, isFirstLaunch, isLoginMode, navFrom)
        }

        // Does nothing unless the config provides AccountHelpURLString; the URL is passed through
        // buildUrl with the current user before opening.
        helpLinkTextView.setOnClickListener {
            ConfigSettingStore.config.AccountHelpURLString?.apply {
                FlipboardUtils.openDetailForResult(this@AccountLoginActivity, FlipboardManager.instance.flapClientCore.buildUrl(this, FlipboardManager.instance.currentUser))
            }
        }

        // One button serves both sub-steps: on the address step it asks the server about the text,
        // and on a password step it submits.
        emailNextButton.setOnClickListener { _ ->
            when (inputMode) {
                LoginStep.INPUT_EMAIL -> checkEmailAvailability()
                else -> submitCredentials()
            }
        }

        detailsNextButton.setOnClickListener {
            // The name is trimmed, while the username is sent as typed, or as null when empty; the
            // last argument is true exactly when the username is null.
            val fullName = fullNameEditText.text.toString().trim()
            val avatarImage = avatarChooserComponent.imageUrl
            val usernameText = usernameEditText.text.toString()
            val username = if (TextUtils.isEmpty(usernameText)) null else usernameText

            // The update runs on the IO thread, and AccountUpdateAction is applied to the result
            // there before the switch to the main thread. ProfileUpdateSubscriber finishes the
            // activity whether the update succeeds or fails.
            FlipboardManager.instance.flapClient.client.updateUserProfile(fullName, avatarImage,
                    null, username, username == null)
                    .subscribeOnIo()
                    .doOnNext(AccountUpdateAction(FlipboardManager.instance))
                    .observeOnMainThread()
                    .bindToActivity(this)
                    .subscribe(ProfileUpdateSubscriber(this))
        }

        // The keyboard Next action runs the same server check as the button and consumes the
        // event; other actions fall through to default handling.
        usernameOrEmailEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                checkEmailAvailability()
                true
            } else {
                false
            }
        }

        // Done submits only when the password passes its validators; otherwise false leaves the
        // action to default handling.
        passwordEditText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && passwordEditText.validate()) {
                submitCredentials()
                true
            } else {
                false
            }
        }

        // Posted so it runs after layout, when height is known. The screen starts one full height
        // below its place and slides up over 300 ms; a height of 1920 starts at translationY 1920
        // and ends at 0.
        contentLayout.post {
            contentLayout.translationY = contentLayout.height.toFloat()
            contentLayout.animate()
                    .translationY(0f)
                    .setInterpolator(DecelerateInterpolator())
                    .setDuration(300)
        }
    }

    /**
     * The real finish is held back until the 300 ms slide-down ends, so the screen leaves the same
     * way it came in.
     */
    override fun finish() {
        contentLayout.animate().translationY(contentLayout.height.toFloat()).setInterpolator(DecelerateInterpolator()).setDuration(300).setListener(
                object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        super@AccountLoginActivity.finish()
                    }
                })
    }

    /**
     * Only unsuccessful exits are logged here, with success 0; successful ones are logged with
     * success 1 where the sign-in result arrives.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (!signedInFlag)
            FirstLaunchHelper2.logExitEvent(isFirstLaunch, flowState.usageName, navFrom, null, false, null, 0)
    }

    /*
     * Login/signup flow
     */

    private fun showStep(step: SignInStep) {
        // step.index is used directly as the ViewFlipper child position, so it must match the
        // child order of the layout.
        flowState = step
        viewFlipper.displayedChild = step.index
    }

    override fun onBackPressed() {
        // Off the email page, back uses the default behaviour. On the email page, a password step
        // returns to the address step with the text selected, and the address step slides back to
        // the buttons using reversed animations.
        if (flowState != SignInStep.EMAIL_INPUT) {
            super.onBackPressed()
        } else {
            if (inputMode != LoginStep.INPUT_EMAIL) {
                applyInputMode(LoginStep.INPUT_EMAIL)
                usernameOrEmailEditText.requestFocus()
                usernameOrEmailEditText.selectAll()
            } else {
                viewFlipper.setInAnimation(this, R.anim.slide_in_from_start)
                viewFlipper.setOutAnimation(this, R.anim.slide_out_to_end)
                showStep(SignInStep.BUTTONS)
            }
        }
    }

    /**
     * Replaces the validators set in onCreate with non-empty plus email-or-username, so a username
     * is accepted here as well as an address. applyInputMode(INPUT_EMAIL) leaves isLoginMode
     * alone, so the value set here stands until a password step is chosen.
     */
    private fun applyInitialMode(loginMode: Boolean) {
        isLoginMode = loginMode

        buttonsHeaderTextView.setText(R.string.flipboard_app_title)
        buttonsSubheaderTextView.setText(R.string.item_banner_slogan)
        usernameOrEmailEditText.setHint(R.string.fl_account_email_label)
        usernameOrEmailEditText.clearValidators()
        usernameOrEmailEditText.addValidator(nonEmptyValidator)
                .addValidator(emailOrUsernameValidator)

        applyInputMode(LoginStep.INPUT_EMAIL)

        usernameOrEmailEditText.setFloatingLabelText(null)
    }

    private fun applyInputMode(step: LoginStep) {
        // Also runs on every edit of the address field, through the first text watcher, so the
        // password is cleared each time.
        inputMode = step

        emailHeaderTextView.setText(step.headerTextResId)
        emailSubheaderTextView.setText(step.subheaderTextResId)
        emailNextButton.setText(step.buttonTextResId)
        passwordEditText.text = null
        passwordEditText.error = null

        if (step == LoginStep.INPUT_EMAIL) {
            passwordEditText.visibility = View.GONE
        } else {
            passwordEditText.visibility = View.VISIBLE
            passwordEditText.requestFocus()
            // INPUT_PASSWORD_LOGIN sets login mode, and any other password step sets sign-up mode.
            isLoginMode = step == LoginStep.INPUT_PASSWORD_LOGIN
        }

        // The help link appears only on the login password step.
        helpLinkTextView.visibility = if (step == LoginStep.INPUT_PASSWORD_LOGIN) View.VISIBLE else View.GONE
    }

    fun checkEmailAvailability() {
        // The loading state is cleared in doAfterTerminate on both branches, including when the
        // filter drops a stale result or the request fails.
        emailNextButton.showLoading(null)
        val email = usernameOrEmailEditText.text.toString()
        // The strict email pattern chooses the branch; any text that is not a full address is
        // treated as a username.
        if (emailValidator.isValid(email, false)) {

            // this an email - check if account already exists
            FlipboardManager.instance.flapClient.client.checkEmail(email)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == email } // ignore results for text that has changed since
                    .observeOnMainThread()
                    .doOnNext {
                        // A valid answer means a new address, which leads to sign-up;
                        // ERRORCODE_ACCOUNT_ALREADY_EXISTS leads to login; any other error marks
                        // the field and stays on the address step.
                        if (it.valid) {
                            applyInputMode(LoginStep.INPUT_PASSWORD_SIGNUP)
                        } else if (it.errorcode == CheckEmailResponse.ERRORCODE_ACCOUNT_ALREADY_EXISTS) {
                            applyInputMode(LoginStep.INPUT_PASSWORD_LOGIN)
                        } else {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        }
                    }
                    .doAfterTerminate { emailNextButton.hideLoading() }
                    .subscribe(ErrorLoggingSubscriber())
        } else {

            // username, not email - check whether it's taken
            FlipboardManager.instance.flapClient.client.checkUsernameAvailability(email)
                    .subscribeOnIo()
                    .filter { usernameOrEmailEditText.text.toString() == email } // ignore results for text that has changed since
                    .observeOnMainThread()
                    .doOnNext {
                        // An available username means no account has it, so the field is marked
                        // invalid; a taken username leads to the login password step.
                        if (it.available) {
                            usernameOrEmailEditText.error = validateErrorInvalidEmail
                        } else {
                            applyInputMode(LoginStep.INPUT_PASSWORD_LOGIN)
                        }
                    }
                    .doAfterTerminate { emailNextButton.hideLoading() }
                    .subscribe(ErrorLoggingSubscriber())
        }
    }

    fun submitCredentials() {
        // A true return from checkNetworkAndWarn is logged as no_network, and the attempt stops
        // before any loading state is shown.
        if (FirstLaunchHelper2.checkNetworkAndWarn(this)) {
            SignInHelper.logDisplayError(UsageEvent.EventDataType.no_network.name, SignInHelper.SignInMethod.flipboard, isLoginMode)
            return
        }
        emailNextButton.showLoading(if (isLoginMode) loadingTextSigningIn else loadingTextCreatingAccount)
        // The address or username is trimmed, but the password is sent exactly as typed.
        val emailOrUsername = usernameOrEmailEditText.text.toString().trim()
        val password = passwordEditText.text.toString()

        // Unlike the activity's own onResult, this callback also logs an exit from the email page,
        // records FirstLaunchHelper data only in sign-up mode, and may save the credentials before
        // going on.
        val callback = object : SignInHelper.SignInResultListener {
            override fun onResult(signInMethod: SignInHelper.SignInMethod, existingUser: Boolean, signInCredentials: SignInHelper.SignInCredentials?) {
                signedInFlag = true

                UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                        .set(UsageEvent.CommonEventData.type, SignInStep.EMAIL_INPUT.usageName)
                        .set(UsageEvent.CommonEventData.method, if (existingUser) UsageEvent.MethodEventData.existing_user else UsageEvent.MethodEventData.new_user)
                        .set(UsageEvent.CommonEventData.success, 1)
                        .submit()

                FirstLaunchHelper2.logExitEvent(isFirstLaunch, flowState.usageName, navFrom, signInMethod, existingUser, signInCredentials, 1)

                if (!isLoginMode) {
                    FirstLaunchHelper.existingUser = existingUser
                    FirstLaunchHelper.signInMethodName = signInMethod.name
                }

                // Shared by both endings below, so the finish-or-details decision is written once.
                fun onCredentialSaveComplete() {
                    if (existingUser) {
                        finishWithResultFlag(true)
                    } else {
                        // go to "enter your details" section of this activity
                        FlipboardManager.instance.preferences.edit().putBoolean(PENDING_DETAILS_PREF, true).apply()
                        showDetailsInput()
                        emailNextButton.hideLoading()
                    }
                }

                // With a Google handler and credentials, the rest runs in the save callback, and
                // the return stops it from running a second time; otherwise it runs at once.
                loginHelper.googleHandler?.let {
                    if (signInCredentials != null) {
                        it.saveCredentials(loginHelper.activity, signInCredentials.username, signInCredentials.password) {
                            onCredentialSaveComplete()
                        }
                        return
                    }
                }

                onCredentialSaveComplete()
            }

            // Uses the current isLoginMode, so a failed sign-up shows the create-account error
            // instead of the login alert.
            override fun onError(errorMessage: String?) {
                emailNextButton.hideLoading()
                showAuthError(isLoginMode, errorMessage)
            }

        }

        // Login passes a credentials object whose avatar flag is true exactly when avatarUrl is
        // set; sign-up calls signInWithPassword.
        if (isLoginMode) {
            val credentials = SignInHelper.SignInCredentials(emailOrUsername, null, password, avatarUrl, avatarUrl != null, false)
            SignInHelper.signInWithCredentials(credentials, callback)
        } else {
            SignInHelper.signInWithPassword(emailOrUsername, password, avatarUrl, callback)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Forwarded so the provider handlers attached in onCreate can read their own activity
        // results.
        loginHelper.callHandlersOnActivityResult(requestCode, resultCode, data)
    }


    /*
     * Callbacks from SignInController to activity
     */

    override fun onProviderChosen(signInMethod: SignInHelper.SignInMethod) {
        // Choosing a provider here is logged under the user_cancelled_smartlock error type.
        SignInHelper.logDisplayError(UsageEvent.EventDataType.user_cancelled_smartlock.name, signInMethod, isLoginMode)
    }

    override fun onLoginSucceeded(userCredential: SignInHelper.SignInCredentials) {
        // Passing this as the listener means the outcome arrives in onResult or onError below,
        // which close this dialog.
        showSigningInDialog()
        SignInHelper.signInWithCredentials(userCredential, this)
    }

    override fun onLoginFailed(credentials: SignInHelper.SignInCredentials?) {
        // Falls back to the email page, prefilled with whatever credentials came back, or empty
        // when null.
        prefillCredentials(credentials)
    }

    override fun onTokenReceived(serviceId: String, token: String, tokenSecret: String?) {
        showSigningInDialog()

        // Copied up front so the callbacks report the mode that was active when the token arrived.
        val isLoginFlow = isLoginMode
        val activity = this
        val method = SignInHelper.fromIdentifier(serviceId)

        // A blank token is reported as empty_token with no network call; otherwise
        // UserInfoCallback and ErrorCallback handle the server reply.
        if (token.isBlank()) {
            SignInHelper.notifyFailure(activity, method, errorMsg = null, errorCode = UsageEvent.EventDataType.empty_token.name, isSignIn = isLoginFlow)
        } else {
            val obs = FlipboardManager.instance.flapClient.client.connectWithSsoToken(serviceId, token, tokenSecret)
                    .subscribeOnIo()
                    .doOnNext(SignInHelper.UserInfoCallback(activity, method, isLoginFlow))
                    .doOnError(SignInHelper.ErrorCallback(activity, method, isLoginFlow))
            obs.subscribe(ErrorLoggingSubscriber())
        }
    }

    override fun onSignInError(serviceId: String, errorMessage: String?, errorCode: String?) {
        // Logs the error code, then goes through onError, which closes the progress dialog and
        // shows the login-style alert.
        val type = SignInHelper.fromIdentifier(serviceId)
        SignInHelper.logDisplayError(errorCode, type, isLoginMode)
        onError(errorMessage)
    }

    override fun onCancelled(signInMethod: SignInHelper.SignInMethod) {
        SignInHelper.logDisplayError(UsageEvent.EventDataType.user_cancelled.name, signInMethod, isLoginMode)
    }


    /*
     * Callbacks from SignInHelper to activity
     */

    override fun onResult(signInMethod: SignInHelper.SignInMethod, existingUser: Boolean, signInCredentials: SignInHelper.SignInCredentials?) {
        // Handles results from provider and saved-credential sign-ins. Unlike the email callback,
        // it records FirstLaunchHelper data in both modes.
        signedInFlag = true

        FirstLaunchHelper2.logExitEvent(isFirstLaunch, flowState.usageName, navFrom, signInMethod, existingUser, signInCredentials, 1)
        FirstLaunchHelper.existingUser = existingUser
        FirstLaunchHelper.signInMethodName = signInMethod.name

        dismissProgress()

        if (existingUser) {
            finishWithResultFlag(true)
        } else {
            // go to "enter your details" section of this activity
            fullNameEditText.setText(FlipboardManager.instance.currentUser.getAccountForService("flipboard")?.name)
            // Written before the page changes, so a relaunch before the profile is saved still
            // resumes on the details page.
            FlipboardManager.instance.preferences.edit().putBoolean(PENDING_DETAILS_PREF, true).apply()
            showDetailsInput()
        }
    }

    override fun onError(errorMessage: String?) {
        dismissProgress()
        // Always passes true, so this path shows the login alert with its optional help button
        // whatever the mode.
        showAuthError(true, errorMessage)
    }


    /*
     * Progress/error dialog
     */

    private fun showSigningInDialog() {
        progressBuilder().withMessage(R.string.signing_in).show()
    }

    private fun showAuthError(loginFlow: Boolean, errorMessage: String?) {
        // Null or blank messages fall back to please_try_again_later; "  " shows the fallback,
        // while "Bad password" is shown as is.
        val msgString = errorMessage?.let {
            if (it.isBlank())
                getString(R.string.please_try_again_later)
            else
                it
        } ?: getString(R.string.please_try_again_later)

        // The login path builds an alert with OK plus a Help button when a help URL is configured;
        // the sign-up path shows a generic error dialog with the create-account-failed title.
        if (loginFlow) {
            FLAlertDialog.AlertBuilder(this).apply {
                setTitle(getString(R.string.generic_login_err_title))
                setPositiveButton(R.string.ok_button, null) // cancel the dialog
                val helpUrl = ConfigSettingStore.config.AccountHelpURLString
                if (helpUrl != null) {
                    setNeutralButton(R.string.help_button, HelpClickListener(helpUrl, this, this@AccountLoginActivity, msgString))
                }
                setMessage(msgString)
                showAlert(this)
            }
        } else {
            ActivityDialogs.showErrorDialog(this, getString(R.string.createaccount_failed_title), msgString, false)
        }
    }

    /* Confirm success and finish this activity
     */

    private fun finishWithResultFlag(flag: Boolean) {
        // True marks sign-in to an existing account; the profile-details path passes false. finish
        // then plays the slide-down before closing.
        setResult(Activity.RESULT_OK, Intent().putExtra(LOGGED_IN_EXTRA, flag))
        finish()
    }


    /*
     * Smart Lock autofill
     */

    private fun prefillCredentials(credentials: SignInHelper.SignInCredentials?) {
        // With credentials, the fields and avatarUrl are filled from them; with null, all are
        // cleared and avatarUrl is reset.
        if (credentials != null) {
            avatarUrl = credentials.optionalName
            usernameOrEmailEditText.setText(credentials.username)
            passwordEditText.setText(credentials.password)
            fullNameEditText.setText(credentials.email)
        } else {
            avatarUrl = null
            usernameOrEmailEditText.setText(null)
            passwordEditText.setText(null)
            fullNameEditText.setText(null)
        }

        // An empty username falls back to the device's Google account email.
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            val email = FlipboardUtils.getGoogleAccountEmail(this)
            usernameOrEmailEditText.setText(email)
        }

        // Clears any error marks left from an earlier attempt.
        usernameOrEmailEditText.error = null
        passwordEditText.error = null
        fullNameEditText.error = null

        // slide to email input section of this activity
        if (flowState != SignInStep.EMAIL_INPUT) {
            // Only switching from another page animates and logs the enter event, so repeated
            // calls while on the email page log nothing more.
            viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
            viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
            showStep(SignInStep.EMAIL_INPUT)
            UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, SignInStep.EMAIL_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.method, if (isFirstLaunch) UsageEvent.MethodEventData.unknown else FirstLaunchHelper2.getUserMethod())
                    .submit()
        }

        // with an email already filled in, check it right away
        if (usernameOrEmailEditText.text.isNullOrBlank()) {
            // With nothing to check, focus waits for typing.
            usernameOrEmailEditText.requestFocus()
        } else {
            checkEmailAvailability() // will open password field if it matches a registered user
        }
    }

    private fun showDetailsInput() {
        // Each call logs a fresh enter event for the details page, then focuses the first field
        // that needs input.
        viewFlipper.setInAnimation(this, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(this, R.anim.slide_out_to_start)
        showStep(SignInStep.DETAILS_INPUT)
        UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.firstlaunch)
                .set(UsageEvent.CommonEventData.type, SignInStep.DETAILS_INPUT.usageName)
                .submit()
        focusFirstEmptyField()
    }

    private fun focusFirstEmptyField() {
        // Focuses the name field when it is blank, and the username field otherwise; this also
        // runs as the avatar chooser's callback.
        val focusField = if (fullNameEditText.text.isNullOrBlank()) fullNameEditText else usernameEditText
        focusField.clearFocus()
        focusField.requestFocus()
    }


    /*
     * Lifecycle methods
     */

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(javaClass.name)
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(javaClass.name)
        super.onStart()
    }


    /*
     * Validators, validator providers
     */

    private inner class NonEmptyValidatorProvider : () -> METValidator {
        override fun invoke(): METValidator {
            // Blank text fails, so a name made only of spaces counts as missing.
            return object : METValidator(validateErrorRequired) {
                override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                    return !text.isBlank()
                }
            }
        }
    }

    private inner class EmailOrUsernameValidatorProvider : () -> METValidator {
        override fun invoke(): METValidator {
            return object : METValidator(validateErrorInvalidEmail) {
                override fun isValid(text: CharSequence, isEmpty: Boolean): Boolean {
                    // Passes when the text is a full email address or matches
                    // UsernameEditText.partialUsernamePattern.
                    return if (Patterns.EMAIL_ADDRESS.matcher(text).matches() ||
                            UsernameEditText.partialUsernamePattern.matcher(text).matches()) true else false
                }
            }
        }
    }

    /**
     * Lazy, so the error strings are read only when onCreate first adds the validator, after the
     * activity exists.
     */
    private val nonEmptyValidator by lazy(NonEmptyValidatorProvider())
    /**
     * Also used in checkEmailAvailability to choose between the email and username server checks.
     */
    private val emailValidator by lazy {
        RegexpValidator(validateErrorInvalidEmail, Patterns.EMAIL_ADDRESS.pattern())
    }
    private val emailOrUsernameValidator by lazy(EmailOrUsernameValidatorProvider())

    /*
     * Listeners and watchers
     */

    private class HelpClickListener(private val url: String, private val alert: FLAlertDialog.AlertBuilder, private val activity: AccountLoginActivity, private val message: String) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            // Opens the configured help URL, passed through buildUrl with the current user.
            FlipboardUtils.openDetailForResult(activity, FlipboardManager.instance.flapClientCore.buildUrl(url, FlipboardManager.instance.currentUser))
        }
    }

    private inner class SubmitButtonUpdater : () -> Unit {
        override fun invoke() {
            updateSubmitState()
        }

        /**
         * The details button is enabled only when the full name validates and UsernameEditText
         * reports itself valid; an empty username can count as valid because allowEmptyInput is
         * set.
         */
        fun updateSubmitState() {
            val valid = fullNameEditText.validate() && usernameEditText.isValid
            detailsNextButton.isEnabled = valid
            detailsNextButton.setTextColor(if (valid) colorWhite else colorWhite30)
        }
    }

    private class SubmitButtonTextWatcher (private val updater: SubmitButtonUpdater) : SimpleTextWatcher() {
        override fun afterTextChanged(s: Editable) {
            // Re-evaluates the details button after each edit of the full name.
            updater.updateSubmitState()
        }
    }

    private class StateChangeCallback(private val updater: SubmitButtonUpdater) : () -> Unit {
        override fun invoke() {
            // Re-evaluates the details button whenever UsernameEditText reports a state change.
            updater.updateSubmitState()
        }
    }

    private class ProfileUpdateSubscriber(private val activity: AccountLoginActivity): ErrorLoggingSubscriber<UserInfo>() {
        override fun onCompleted() {
            // On success, it logs the details exit, clears the pending flag and finishes with
            // false.
            UsageEvent.create(UsageEvent.EventAction.exit, UsageEvent.EventCategory.firstlaunch)
                    .set(UsageEvent.CommonEventData.type, SignInStep.DETAILS_INPUT.usageName)
                    .set(UsageEvent.CommonEventData.success, 1)
                    .submit()
            FlipboardManager.instance.preferences.edit().putBoolean(PENDING_DETAILS_PREF, false).apply()
            activity.finishWithResultFlag(false)
        }

        override fun onError(e: Throwable) {
            // On failure it also finishes, but the pending flag stays set, so a later launch with
            // a signed-in user returns to the details page.
            activity.finishWithResultFlag(false)
        }
    }

    companion object {
        /**
         * Result extra key read by callers; true means an existing account was signed into.
         */
        @JvmField
        var LOGGED_IN_EXTRA = "logged_into_existing_account"
        /**
         * Preferences key that marks a signed-in user who still has to complete the details page.
         */
        @JvmField
        var PENDING_DETAILS_PREF = "pref_pending_account_details"

        @JvmStatic
        fun launch(activity: Activity, loginMode: Boolean, navFrom: String?, initializedFromBriefing: Boolean) {
            // Never marks a first launch and always uses the fixed request code 9946.
            startForResultWithTransition(activity, loginMode, false, navFrom, 9946, initializedFromBriefing)
        }

        @JvmStatic
        fun launchForResult(activity: Activity, loginMode: Boolean, firstLaunch: Boolean, navFrom: String?, requestCode: Int) {
            startForResult(activity, loginMode, firstLaunch, navFrom, requestCode)
        }

        @JvmStatic
        fun launchFromContext(context: Context, loginMode: Boolean, navFrom: String?) {
            start(context, loginMode, navFrom)
        }

        fun start(context: Context, loginMode: Boolean, navFrom: String?) {
            // Plain start, with no result expected and the default window transition.
            context.startActivity(createIntent(context, loginMode, false, navFrom, false))
        }

        fun startForResult(activity: Activity, loginMode: Boolean, firstLaunch: Boolean, navFrom: String?, requestCode: Int) {
            startForResultWithTransition(activity, loginMode, firstLaunch, navFrom, requestCode, false)
        }

        fun startForResultWithTransition(activity: Activity, loginMode: Boolean, firstLaunch: Boolean, navFrom: String?, requestCode: Int, initializedFromBriefing: Boolean) {
            activity.startActivityForResult(
                    createIntent(activity, loginMode, firstLaunch, navFrom, initializedFromBriefing), requestCode)
            // Turns off the window transition, since the screen plays its own slide in onCreate.
            activity.overridePendingTransition(0, 0)
        }

        fun createIntent(context: Context, loginMode: Boolean, firstLaunch: Boolean, navFrom: String?, initializedFromBriefing: Boolean): Intent {
            // These keys must match the ones read in onCreate.
            val intent = Intent(context, AccountLoginActivity::class.java)
            intent.putExtra("extra_is_login", loginMode)
            intent.putExtra("in_first_launch", firstLaunch)
            intent.putExtra("extra_initialized_from_briefing", initializedFromBriefing)
            intent.putExtra("extra_nav_from", navFrom)
            return intent
        }
    }
}
