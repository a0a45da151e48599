/*
 * Runs a Facebook SDK login from a fragment that has no view, then sends the resulting access
 * token to Flipboard's server login. Arguments read in onCreateView choose the action and flags,
 * and a relogin forces a request for every permission. onSuccess checks the granted permissions
 * against the configured read and publish lists, then either asks again for publish permissions or
 * calls authenticateWithFacebook, which shows a loading dialog and sends the token through
 * flapClientCore. The server callback refreshes Facebook sections and hands the result to
 * processServiceLogin, whose ServiceLoginCallback opens the section, shows a limited-access alert
 * or finishes the host on the UI thread. While a server call runs, inProgress makes onSuccess
 * ignore further SDK results.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.model.UserInfo;
import flipboard.service.ActivityDialogs;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedUpdater;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.ReloginCallback;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.toolbox.Observer;
import flipboard.toolbox.StringUtil;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A fragment that logs the user into Facebook and connects the account with Flipboard services.
 */
public final class  FacebookAuthenticateFragment extends android.support.v4.app.Fragment implements com.facebook.FacebookCallback {
    /**
     * Shared logger under the "servicelogin" tag.
     */
    public static final FlipLog logger = FlipLog.getLogger("servicelogin");
    /**
     * When true, a login that grants only read permissions leads to a second request for publish
     * permissions instead of authenticating. When false, the token is sent with whatever was
     * granted.
     */
    private boolean getAllPermissions;
    /**
     * When set from the arguments, requestLoginPermissions asks for publish permissions on its
     * first call.
     */
    private boolean requestingPublishPermissions;
    /**
     * Starts a login as soon as the view is created.
     */
    private boolean openNewSessionOnCreate;
    /**
     * Set from the latest token. Once it is true, the next requestLoginPermissions call asks for
     * publish permissions.
     */
    private boolean hasReadPermissions;
    /**
     * Whether there is a relogin attempt pending from login service
     */
    private boolean reloginPending;

    /**
     * Read from the "fragmentAction" argument. authenticateWithFacebook sends the token only for
     * the two enum values.
     */
    FragmentAction fragmentAction;
    /**
     * Read by ServiceLoginCallback.finishLogin to decide whether to open the section after login.
     */
    boolean startSectionAfterSuccess;
    /**
     * Read by finishLogin and SectionLoadRunnable to decide whether the host activity is finished
     * or only its loading dialog is dismissed.
     */
    boolean finishActivityOnComplete;
    /**
     * Filled in by SectionLoadRunnable with the section reported by processServiceLogin, before
     * finishLogin opens it.
     */
    Section section;
    /**
     * Receives activity results forwarded from onActivityResult and routes them to the
     * LoginManager callback registered in onCreate.
     */
    private com.facebook.CallbackManager callbackManager;
    public final FlipboardManager flipboardManager;

    /**
     * Taken from the arguments and replaced with an empty string when absent.
     */
    public String errorMessage;

    /**
     * Each list comes from a comma-separated config setting, so "a,b" becomes two entries.
     */
    private final List<String> readPermissions;
    private final List<String> publishPermissions;
    /**
     * Set while the server login runs and cleared in both of its callbacks.
     */
    AtomicBoolean inProgress = new AtomicBoolean();
    public ReloginCallback loginListener = null;

    /**
     * The permission lists are fixed at construction, so a later config change does not reach an
     * existing fragment.
     */
    public FacebookAuthenticateFragment() {
        flipboardManager = FlipboardManager.getInstance();
        readPermissions = StringUtil.toList(ConfigAccess.getConfigSetting().FacebookSingleSignOnReadPermissions.split(","));
        publishPermissions = StringUtil.toList(ConfigAccess.getConfigSetting().FacebookSingleSignOnPublishPermissions.split(","));
    }

    @Override
    public final void onSuccess(Object result) {
        // The SDK callback is untyped, so the result is cast to the login result it carries.
        com.facebook.login.LoginResult loginResult = (com.facebook.login.LoginResult) result;
        // Ignores results while a server login is running, or when there is no token to send.
        if(inProgress.get() || loginResult == null || loginResult.getAccessToken() == null) {
            return;
        }

        // containsAll requires every configured permission to be granted. Extra grants do not
        // matter, and an empty config list always passes.
        hasReadPermissions = loginResult.getAccessToken().getPermissions().containsAll(readPermissions);
        boolean hasPublishPermissions = loginResult.getAccessToken().getPermissions().containsAll(publishPermissions);

        // With all read and publish permissions granted, the token is sent to Flipboard, which
        // also completes a pending relogin.
        if(hasReadPermissions) { //were all read permissions granted?
            if(hasPublishPermissions) { //are all permissions properly set?
                // The pending relogin flag is cleared here, so the relogin is handled only once.
                // Both branches send the token in the same way.
                if(reloginPending && fragmentAction == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
                    reloginPending = false;
                    logger.info("FacebookAuthenticateFragment - Relogin permissions set, attempting to connect with Flipboard services");
                    authenticateWithFacebook(loginResult.getAccessToken().getToken());
                } else {
                    // both read and publish permissions set, proceed to get accessToken and pass to Flipboard service
                    logger.info("FacebookAuthenticateFragment - Both permissions set, attempting to connect with Flipboard services");
                    authenticateWithFacebook(loginResult.getAccessToken().getToken());
                }
            } else {
                // The relogin flag is cleared before any second request, so the following result
                // takes the normal branch.
                reloginPending = false;
                if(getAllPermissions) {
                    logger.info("FacebookAuthenticateFragment - Closing Read Permission session and starting Publish Permission session");
                    // hasReadPermissions is now true, so this request asks for publish
                    // permissions, and its result comes back into onSuccess.
                    requestLoginPermissions();
                } else { //we're not requiring all permissions at this point
                    logger.info("FacebookAuthenticateFragment - Read permissions are set, this is all we need right now");
                    authenticateWithFacebook(loginResult.getAccessToken().getToken());
                }
            }
            return;
        } else {
            // Without the read permissions, the token is still sent when not all permissions are
            // required. Otherwise nothing further happens.
            if(!getAllPermissions) {
                authenticateWithFacebook(loginResult.getAccessToken().getToken());
            }
            return;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any current SDK login, so the permissions checked in onSuccess come from a fresh
        // login.
        com.facebook.login.LoginManager.getInstance().logOut();
        // The callback manager must exist before onActivityResult forwards results to it.
        callbackManager = new com.facebook.internal.CallbackManagerImpl();
        com.facebook.login.LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Without arguments, the fields keep their Java defaults: false flags and a null
        // fragmentAction.
        Bundle args = getArguments();
        if (args != null){
            fragmentAction = (FragmentAction) args.getSerializable("fragmentAction");
            // When the keys are missing, the defaults are to open the section and finish the
            // activity after success.
            startSectionAfterSuccess = args.getBoolean("startSectionAfterSuccess", true);
            finishActivityOnComplete  = args.getBoolean("finishActivityOnComplete", true);
            openNewSessionOnCreate  = args.getBoolean("openNewSessionOnCreate", false);
            getAllPermissions = args.getBoolean("getAllPermissions", false);
            requestingPublishPermissions = args.getBoolean("requestingPublishPermissions", false);
            errorMessage = args.getString("errorMessage");
            if(errorMessage == null) errorMessage = "";
        }

        // A relogin overrides the arguments: it asks for all permissions, starts the login at
        // once, keeps the activity open and opens no section. reloginPending lets onSuccess
        // recognise this case.
        if(fragmentAction == FragmentAction.RELOGIN_TO_FACEBOOK_SERVICE) {
            getAllPermissions = true;
            openNewSessionOnCreate = true;
            finishActivityOnComplete = false;
            startSectionAfterSuccess = false;
            reloginPending = true;
        }

        if(openNewSessionOnCreate) {
            requestLoginPermissions();
        }

        // Returns no view, because the fragment only drives the login flow.
        return null;
    }

    private void requestLoginPermissions() {
        // Example: the first call, with nothing granted, asks for read permissions; after
        // onSuccess sets hasReadPermissions, the same method asks for publish permissions.
        if (requestingPublishPermissions || hasReadPermissions){
            // The SDK rejects read permissions in a publish request with a FacebookException.
            com.facebook.login.LoginManager.getInstance().logInWithPublishPermissions(this, publishPermissions);
        } else {
            com.facebook.login.LoginManager.getInstance().logInWithReadPermissions(this, readPermissions);
        }
    }

    @Override
    public final void onCancel() {
        // A cancel closes the host only when adding to an existing account; a relogin leaves the
        // host open.
        if(fragmentAction == FragmentAction.ADD_TO_EXISTING_ACCOUNT) {
            finishHostActivity();
        }
    }

    @Override
    public final void onError(com.facebook.FacebookException error) {
        // An SDK error closes the host only when it is a ServiceLoginActivity.
        if (getActivity() instanceof ServiceLoginActivity) {
            finishHostActivity();
        }
    }

    private void finishHostActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }

    }

    private void authenticateWithFacebook(final String fbAccessToken) {
        // Set before the dialog and the request, so any SDK result arriving meanwhile is ignored.
        inProgress.set(true);
        // The host must be a FlipboardActivity for this cast.
        ActivityDialogs.showLoadingDialog((FlipboardActivity) getActivity());

        // Both actions send the token in the same way, under the service name "facebook".
        switch (fragmentAction) {
            case ADD_TO_EXISTING_ACCOUNT:
                flipboardManager.flapClientCore.loginWithServiceToken("facebook", fbAccessToken , createLoginCallback());
                break;
            case RELOGIN_TO_FACEBOOK_SERVICE:
                flipboardManager.flapClientCore.loginWithServiceToken("facebook", fbAccessToken , createLoginCallback());
                break;
            default:
                break;
        }

    }

    /**
     * Builds the server callback. A response whose success flag is set continues the login;
     * otherwise the error is shown in a dialog.
     */
    private FlapService.ResultCallback<UserInfo> createLoginCallback() {
        return new FlapService.ResultCallback<UserInfo>() {

            @Override
            public final void onSuccess(final UserInfo result) {
                // Cleared first, so a later SDK result can start another attempt.
                inProgress.set(false);

                if(result.success) {
                    // set the activity result
                    Activity activity = getActivity();
                    if(activity != null) {
                        // RESULT_OK tells the calling activity that the account was connected.
                        activity.setResult(Activity.RESULT_OK);

                        // Refreshes every user section whose content service is "facebook", so
                        // that they reload after the connection.
                        for(Section section: flipboardManager.getUserSections()) {
                            if(section.getContentServiceName().equals("facebook")) {
                                FeedUpdater.refreshSectionAuto(section, false);
                            }
                        }

                        // The observer later receives the resulting section through onEvent.
                        flipboardManager.processServiceLogin("facebook", result, "social_login", new FacebookAuthenticateFragment.ServiceLoginCallback(FacebookAuthenticateFragment.this));
                    }
                } else { // not a success response
                    final FlipboardActivity flipboardActivity = (FlipboardActivity) getActivity();
                    // No dialog is shown when the activity is gone or is not resumed.
                    if (flipboardActivity == null || !flipboardActivity.resumed) {
                        return;
                    }

                    ActivityDialogs.dismissDialog(flipboardActivity, "loading");
                    String errorMessage = result.errormessage;
                    // Uses the server's message when there is one, and falls back to a generic
                    // string otherwise.
                    if (errorMessage == null) {
                        errorMessage = flipboardActivity.getString(R.string.generic_login_err_msg);
                    }

                    ActivityDialogs.showErrorDialog(flipboardActivity, null, errorMessage, false);
                }
            }

            @Override
            public final void onError(String error) {
                inProgress.set(false);
                ActivityDialogs.dismissDialog((FlipboardActivity) getActivity(), "loading");

                // An error string of "418" shows the maintenance dialog. Any other error shows a
                // generic titled error, and only while the activity is resumed.
                if (error.equals("418")) {
                    ActivityDialogs.showMaintenanceDialog((FlipboardActivity) getActivity());
                } else {
                    final FlipboardActivity flipboardActivity = (FlipboardActivity) getActivity();
                    if (flipboardActivity == null || !flipboardActivity.resumed) {
                        return;
                    }

                    String errorMessage =  flipboardActivity.getString(R.string.generic_login_err_msg);
                    String errorTitle = flipboardActivity.getString(R.string.generic_login_err_title);
                    ActivityDialogs.showErrorDialog(flipboardActivity, errorTitle, errorMessage, true);
                }
            }
        };
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This forwarding lets LoginManager deliver onSuccess, onCancel or onError to this
        // fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Observer passed to processServiceLogin. It keeps a reference to the fragment so the login
     * can be completed after the server call.
     */
    static final class ServiceLoginCallback implements Observer {
        final FacebookAuthenticateFragment fragment;

        ServiceLoginCallback(FacebookAuthenticateFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public final void onEvent(Object sender, Object arg, Object tag) {
            // The sender is the manager and arg is the section, which may be null. The work moves
            // to the UI thread because it shows dialogs and navigates.
            FlipboardManager flipboardManager = (FlipboardManager) sender;
            final Section section = (Section) arg;
            flipboardManager.runOnUiThread(new ServiceLoginCallback.SectionLoadRunnable(this, section));
        }

        /**
         * Opens the section if asked to, then either finishes the activity or only dismisses its
         * loading dialog. For example, a relogin keeps the activity and only dismisses the dialog.
         */
        final void finishLogin(FlipboardActivity flipboardActivity) {
            if (fragment.startSectionAfterSuccess) {
                Navigator.openSection(flipboardActivity, fragment.section, "serviceSignIn");
            }
            if (fragment.finishActivityOnComplete) {
                flipboardActivity.finish();
            } else {
                ActivityDialogs.dismissDialog(flipboardActivity, "loading");
            }
        }

        static final class SectionLoadRunnable implements Runnable {
            final ServiceLoginCallback serviceLoginCallback;
            final Section section;

            SectionLoadRunnable(ServiceLoginCallback serviceLoginCallback, Section section) {
                this.serviceLoginCallback = serviceLoginCallback;
                this.section = section;
            }

            @Override
            public final void run() {
                final FlipboardActivity flipboardActivity = (FlipboardActivity) serviceLoginCallback.fragment.getActivity();
                // Skipped when the host is gone or not resumed.
                if (flipboardActivity == null || !flipboardActivity.resumed) {
                    return;
                }
                if (section != null) {
                    // Stored so that finishLogin can open this section.
                    serviceLoginCallback.fragment.section = section;
                    // If the limited-access alert is shown, finishLogin waits until
                    // LoginDialogCallback sees the alert dismissed; otherwise it runs at once.
                    if (!ServiceAlerts.INSTANCE.tryShowLimitedAccessAlert(flipboardActivity, "facebook", false, new LoginDialogCallback(this, flipboardActivity))) {
                        serviceLoginCallback.finishLogin(flipboardActivity);
                    }
                } else if (serviceLoginCallback.fragment.finishActivityOnComplete) {
                    flipboardActivity.finish();
                }
            }

            /**
             * Completes the login when the alert is dismissed, using the activity that was current
             * when the alert was shown.
             */
            private static final class LoginDialogCallback extends DialogListenerAdapter {
                final SectionLoadRunnable sectionLoadRunnable;
                final FlipboardActivity flipboardActivity;

                LoginDialogCallback(SectionLoadRunnable sectionLoadRunnable, FlipboardActivity flipboardActivity) {
                    super();
                    this.sectionLoadRunnable = sectionLoadRunnable;
                    this.flipboardActivity = flipboardActivity;
                }

                @Override
                public final void onDismiss(android.support.v4.app.DialogFragment dialogFragment) {
                    sectionLoadRunnable.serviceLoginCallback.finishLogin(flipboardActivity);
                }
            }
        }
    }

    /**
     * Chosen by the "fragmentAction" argument.
     */
    public enum FragmentAction {
        ADD_TO_EXISTING_ACCOUNT,
        RELOGIN_TO_FACEBOOK_SERVICE
    }
}
