/*
 * Signs the current user in to one external service, named by the "service" intent extra, and then
 * hands the result to the app's manager. onCreate picks one path: a helper fragment for "facebook"
 * when its app is installed, Google sign-in for "googleplus" or "youtube" when Play services are
 * available, a native username and password form when the service config says "native", and
 * otherwise a web view on the server's login page. Each path ends in onLoginSuccess, which records
 * usage, refreshes matching sections and waits for processServiceLogin before it opens the section
 * and finishes. The Google path keeps its client in authHelper across the permission request,
 * resolution dialogs and activity results.
 */
package flipboard.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;

import okhttp3.HttpUrl;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.perf.metrics.AppStartTrace;

import rx.Observable;
import rx.functions.Action1;

import flipboard.app.R;
import flipboard.base.JsonHelper;
import flipboard.gui.FLWebViewNoScale;
import flipboard.gui.Toaster;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.model.ConfigService;
import flipboard.model.UserInfo;
import flipboard.service.FlapService;
import flipboard.service.ActivityDialogs;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.ServiceAlerts;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.GooglePlusSignInClient;
import flipboard.util.HelpshiftHelper;
import flipboard.util.Navigator;
import flipboard.util.PermissionRequest;
import flipboard.util.GooglePlusSignInClientFactory;

/**
 * Acts as the text listener for both native form fields and as the callback for Google sign-in
 * tokens and errors.
 */
public class ServiceLoginActivity extends FlipboardActivity implements TextWatcher, GooglePlusSignInClient.SignInCallback {

    /**
     * The two fields, the button and the web view are set only on the path onCreate takes, so each
     * stays null on the other paths.
     */
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private FLWebViewNoScale webView;

    /**
     * Config for serviceName, looked up once in onCreate; the activity finishes at once if none
     * exists.
     */
    private ConfigService configService;
    String serviceName;
    /**
     * When true, the login URL carries "subscribe=true" as an extra parameter.
     */
    boolean subscribe;
    /**
     * Defaults to true; when false, a successful login finishes without opening the section.
     */
    boolean viewSectionAfterSuccess;

    /**
     * Usage source passed on as nav_from in the login event.
     */
    private String openedFrom;
    /**
     * Optional token appended to the web login URL as a "token" query parameter.
     */
    private String queryToken;
    /**
     * Google sign-in client, created lazily by startGoogleSignIn and reused by later calls and by
     * onActivityResult.
     */
    GooglePlusSignInClient authHelper;
    /**
     * Last section returned by processServiceLogin, kept for opening after the limited access
     * alert.
     */
    Section section;

    public static FlipLog log = FlipLog.getLogger("servicelogin");
    /**
     * Uptime in milliseconds of the last back press that was allowed to step back in the web
     * history.
     */
    private long lastBackPressTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppStartTrace.setLauncherActivityOnCreateTime( "flipboard.activities.ServiceLoginActivity");
        // The base class may already have called finish, so nothing else is set up in that case.
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        Intent intent = getIntent();
        serviceName = intent.getStringExtra("service");
        subscribe = intent.getBooleanExtra("subscribe", false);
        viewSectionAfterSuccess = intent.getBooleanExtra("viewSectionAfterSuccess", true);
        openedFrom = intent.getStringExtra("extra_usage_login_opened_from");
        queryToken = intent.getStringExtra("extra_query_parameter_token");

        // Without a service name no config can be found, so the activity logs and closes.
        if (serviceName == null) {
            FlipLog.MAIN.error("missing service for LoginActivity");
            finish();
            return;
        }

        configService = flipboardManager.getConfigService(String.valueOf(serviceName));
        if (configService == null) {
            FlipLog.MAIN.error("No service config in LoginActivity for service=%s", serviceName);
            finish();
            return;
        }

        // The fragment is only created when the "com.facebook.katana" package is installed;
        // otherwise fragment stays null and the code falls through to the Google, native and web
        // paths below.
        if ("facebook".equals(serviceName)) {
            android.support.v4.app.Fragment fragment = null;
            if (serviceName.equals("facebook") && ScreenUtil.isAppInstalled(this, "com.facebook.katana")) {
                fragment = new FacebookAuthenticateFragment();
                Bundle args = new Bundle();
                args.putSerializable("fragmentAction", FacebookAuthenticateFragment.FragmentAction.ADD_TO_EXISTING_ACCOUNT);
                args.putBoolean("openNewSessionOnCreate", true);
                args.putBoolean("startSectionAfterSuccess", viewSectionAfterSuccess);
                fragment.setArguments(args);
            }
            if (fragment != null) {
                // The fragment fills the content area and takes over the whole login, so none of
                // the later setup runs.
                getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
                return;
            }
        }

        // Without Play services reporting SUCCESS these two services fall through to the native or
        // web paths instead. Scope 2 is used for "googleplus" and 3 for "youtube", matching the
        // mapping in onTokenReceived.
        if (("googleplus".equals(serviceName) || "youtube".equals(serviceName)) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getApplicationContext()) == ConnectionResult.SUCCESS) {
            if ("googleplus".equals(serviceName)) {
                startGoogleSignIn(2);
            } else if("youtube".equals(serviceName)) {
                startGoogleSignIn(3);
            }
            return;
        }

        // The native form does no network work here; login starts only when onNativeSubmitClicked
        // runs.
        if (configService.authenticationMode != null && configService.authenticationMode.equals("native")) {
            setContentView(R.layout.service_login_native);

            FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(configService.getName());
            setSupportActionBar(toolbar);

            usernameField = (EditText) findViewById(R.id.username);
            // Both fields share this activity as listener, so any edit to either one re-checks
            // whether the button may be enabled.
            usernameField.addTextChangedListener(this);
            passwordField = (EditText) findViewById(R.id.password);
            passwordField.addTextChangedListener(this);
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

            loginButton = (Button) findViewById(R.id.login_button);
            // The config travels on the button tag, and onNativeSubmitClicked reads it back from
            // there to build the request.
            loginButton.setTag(configService);
            return;
        }

        // Phones get a full screen web view; tablets get a dialog layout sized from the service
        // config by applyTabletLoginSize.
        if (!FlipboardManager.getInstance().isTablet()) {
            setContentView(R.layout.service_login_web);
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
        else {
            setContentView(R.layout.service_login_web_dialog);
            getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            applyTabletLoginSize();
        }
        swipeEnabled = false;

        final User user = flipboardManager.getCurrentUser();
        String url;
        if (subscribe) {
            url = flipboardManager.flapClientCore.buildApiUrl("/v1/users/services",
                    user,
                    "loginService",
                    serviceName,
                    "subscribe",
                    true);
        } else {
            url = flipboardManager.flapClientCore.buildApiUrl("/v1/users/services",
                    user,
                    "loginService",
                    serviceName);
        }
        // Picks the separator from the URL built so far: a URL that already contains "?" gets
        // "&token=abc" appended, and one without it gets "?token=abc".
        if (queryToken != null) {
            boolean hasQuery = url.contains("?");
            url = Formatter.format(hasQuery ? "%s&token=%s" : "%s?token=%s", url, queryToken);
        }

        log.info("login: %s -> %s", serviceName, url);
        webView = (FLWebViewNoScale) findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        // The login page must not store passwords, form data or cached pages on the device.
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setAppCacheEnabled(false);

        if (ConfigAccess.getConfigSetting().ModifyUserAgentForTabletServiceLogin) {
            String oldUserAgent = settings.getUserAgentString();
            if (oldUserAgent != null) {
                // The negative lookbehind only adds "Mobile " where it is missing: "Chrome Safari"
                // becomes "Chrome Mobile Safari", while "Chrome Mobile Safari" is left as it is,
                // so the rewrite can run again without doubling the word.
                settings.setUserAgentString(oldUserAgent.replaceAll("(?<!Mobile )Safari", "Mobile Safari"));
            }
        }

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // Removing every cookie means the page starts with no session left over from earlier web
        // view logins.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While the activity is not resumed, every navigation is swallowed by returning
                // true, so the web view loads nothing.
                if (!resumed) {
                    return true;
                }

                log.info("loading: %s", url);

                // A loading dialog is shown for each navigation seen here; onPageFinished
                // dismisses it under the "loading" tag.
                ActivityDialogs.showLoadingDialog(ServiceLoginActivity.this);

                // The server reports the login result by navigating to this scheme with
                // URL-encoded JSON after "json="; the 22 characters dropped are exactly the prefix
                // tested here.
                if (url.startsWith("flipboard://yoyo?json=")) {
                    // drop the "flipboard://yoyo?json=" prefix
                    final String json = WebUtils.urlDecode(url.substring(22));
                    final UserInfo loginInfo = JsonHelper.fromJson(json, UserInfo.class);
                    if (loginInfo.success) {
                        onLoginSuccess(loginInfo.get());
                    } else if (loginInfo.errorcode == 1103) {
                        log.info("%s: login was canceled: %s", serviceName, loginInfo);
                        finish();
                    } else {
                        // Falls back to the generic login message when the server sends no
                        // displaymessage.
                        String message = loginInfo.displaymessage != null ? loginInfo.displaymessage : ServiceLoginActivity.this.getResources().getString(R.string.generic_login_err_msg);
                        String title = getString(R.string.generic_login_err_title);
                        ActivityDialogs.showErrorDialog(ServiceLoginActivity.this, title, message, true);
                    }
                    return true;
                } else if (url.startsWith("flipboard://openUrl?url=")) {
                    // Opens the target named in the "url" query parameter outside the web view, in
                    // whichever app handles ACTION_VIEW.
                    String extractedUrl = Uri.parse(url).getQueryParameter("url");
                    Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(extractedUrl));
                    startActivity(openUrl);
                    return true;
                }

                // For "nytimes" only the callback check runs, so market and mailto links are not
                // handled for that service and go to the web view.
                if ("nytimes".equals(serviceName)) {
                    if (handleNytCallback(url, user)) {
                        return true;
                    }
                } else if (url.startsWith("market:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                } else if (url.startsWith("mailto:")) {
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setType("text/html");
                    mailIntent.setData(Uri.parse(url));
                    // The mail intent is only started when some app can take it; otherwise the
                    // method goes on to return false and lets the web view handle the link.
                    if (ScreenUtil.canResolveIntent(ServiceLoginActivity.this, mailIntent)) {
                        finish();
                        startActivity(mailIntent);
                        return true;
                    }
                }
                // Returning false lets the web view load the URL itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                log.info("page start: %s", url);
                if (resumed) {
                    // Web requests are reported to the network manager only while the activity is
                    // in the foreground.
                    FlipboardManager.getInstance().getNetworkManager().logWebRequest(url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                log.info("page end: %s", url);
                if (resumed) {
                    ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "loading");
                }
            }
        });
        // Shown before the first load so the user sees progress until onPageFinished dismisses it.
        ActivityDialogs.showLoadingDialog(this);
        log.info("load url %s", url);
        webView.loadUrl(url);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Leaving the screen while it turns off ends the login attempt instead of keeping it open
        // in the background.
        if (!powerManager.isScreenOn()) {
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Runs only on the native path, where both fields have this listener. The button is enabled
     * only when both fields are non-empty: "a" and "" keeps it disabled, "a" and "b" enables it.
     */
    @Override
    public void afterTextChanged(Editable s) {
        Editable username = usernameField.getText();
        Editable password = passwordField.getText();
        boolean canLogin = username != null && username.length() > 0 && password != null && password.length() > 0;
        loginButton.setEnabled(canLogin);
    }

    /**
     * Click handler for the native form; the button passed in must carry the ConfigService tag set
     * in onCreate.
     */
    public void onNativeSubmitClicked(View button) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(button.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        ActivityDialogs.showAuthenticatingDialog(this);
        ConfigService service = (ConfigService) button.getTag();
        // The request may call back off the main thread, so both outcomes post their dialog and
        // banner work through runOnUiThread.
        FlapService.LoginCallback callback = new FlapService.LoginCallback() {
            @Override
            public void onSuccess(final UserInfo userInfo) {
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "authenticating");
                        getStatusBanner().showWithIcon(R.drawable.progress_check, getString(R.string.native_sign_in_progress_login_succeeded));
                        // Only a success continues into onLoginSuccess; a failure just shows the
                        // banner and leaves the form open for another try.
                        onLoginSuccess(userInfo.get());
                        log.info("native login, service: %s", serviceName);
                    }
                });
            }

            @Override
            public void onFailure(int type, int failureId, String errorMessage) {
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "authenticating");
                        getStatusBanner().showWithIcon(R.drawable.progress_fail, getString(R.string.native_sign_in_progress_login_failed));
                    }
                });
            }
        };
        // The request is built against the current user and the service config, then enqueued with
        // the typed credentials.
        FlapService.UsernameLoginRequest request = flipboardManager.flapClientCore.new UsernameLoginRequest(flipboardManager.getCurrentUser(), service);
        request.callback = callback;
        request.username = username;
        request.password = password;
        request.enqueue();
    }

    public void onHelpClicked(View button) {
        HelpshiftHelper.showHelpCenter(this);
    }

    /**
     * Sizes the tablet dialog from the service config in dp, using the landscape pair whenever the
     * orientation is not portrait.
     */
    private void applyTabletLoginSize() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Returns early only when both portrait values are zero or below, even if the device is in
        // landscape.
        if (configService.loginPageTabletPortraitWidth <= 0 && configService.loginPageTabletPortraitHeight <= 0) {
            return;
        }
        int width = configService.loginPageTabletPortraitWidth;
        int height = configService.loginPageTabletPortraitHeight;
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
            width = configService.loginPageTabletLandscapeWidth;
            height = configService.loginPageTabletLandscapeHeight;
        }

        ViewGroup container = getContentContainer();
        if (container != null) {
            View view = container.getChildAt(0);
            if (view != null) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();

                // a width or height of zero means wrap content
                if (width == 0) {
                    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    // Converts dp to pixels with the screen density: 540 dp at density 2.0 gives
                    // 1080 px.
                    lp.width = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, displayMetrics));
                }
                if (height == 0) {
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    lp.height = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, displayMetrics));
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes which config pair applies, so the dialog size is worked out again.
        applyTabletLoginSize();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request 7737 makes the existing client reconnect on a posted
        // runnable rather than inside this callback.
        if (requestCode == 7737 && resultCode == Activity.RESULT_OK) {
            if (authHelper != null) {
                FlipboardManager.getInstance().post(new Runnable() {
                    @Override
                    public void run() {
                        authHelper.reconnect();
                    }
                });
            }
        } else if (requestCode == 9000 && resultCode == RESULT_OK) {
            ActivityDialogs.dismissDialog(this, "authenticating");
            if (authHelper != null) {
                // the handled resolution is dropped before the client continues
                authHelper.connectionResult = null;
                if (!authHelper.client.isConnected()) {
                    authHelper.client.connect();
                }
            }
        } else if (requestCode == 9000 && resultCode == Activity.RESULT_CANCELED) {
            overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end);
            finish();
        } else if (requestCode == 7737 && resultCode == Activity.RESULT_CANCELED) {
            overridePendingTransition(R.anim.stack_pop, R.anim.slide_out_to_end);
            finish();
        }
    }

    /**
     * Returns true only when the URL parses, its encoded path ends with "success.html" and it has
     * an "NYT-S" query parameter. For ".../success.html?NYT-S=abc" it loads the nytimesCallback
     * API URL with url set to the raw query "NYT-S=abc", and the original navigation is cancelled.
     */
    protected final boolean handleNytCallback(String url, User user) {
        boolean handled = false;
        if (url != null) {
            HttpUrl httpUrl = HttpUrl.parse(url);
            if (httpUrl != null && httpUrl.encodedPath().endsWith("success.html") && httpUrl.queryParameterNames().contains("NYT-S")) {
                String callbackUrl = flipboardManager.flapClientCore.buildApiUrl("/v1/users/nytimesCallback",
                        user,
                        "url",
                        httpUrl.query());
                webView.loadUrl(callbackUrl);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * Shared success path for the web, native and Google logins; the activity result is set to
     * RESULT_OK before any server-side processing finishes.
     */
    protected final void onLoginSuccess(UserInfo userInfo) {
        UsageEvent.create(UsageEvent.EventAction.login, UsageEvent.EventCategory.social)
                .set(UsageEvent.CommonEventData.target_id, serviceName)
                .set(UsageEvent.CommonEventData.nav_from, openedFrom)
                .submit();
        setResult(RESULT_OK);

        User currentUser = flipboardManager.getCurrentUser();
        // Reports the service change for the current user uid and the manager's tuuid before the
        // sections are refreshed.
        FlipboardUtils.syncUserChange(currentUser.uid, flipboardManager.tuuid, serviceName, false);

        // Only sections whose content service equals serviceName are refreshed.
        for (Section section : flipboardManager.getUserSections()) {
            if (serviceName.equals(section.getContentServiceName())) {
                FeedUpdater.refreshSectionAuto(section, false);
            }
        }

        // finishLogin opens the section only when viewSectionAfterSuccess is set, and finishes in
        // both cases.
        flipboardManager.processServiceLogin(serviceName, userInfo, "social_login", new Observer<FlipboardManager, Section, Object>() {
            final void finishLogin() {
                if (viewSectionAfterSuccess) {
                    Navigator.openSection(ServiceLoginActivity.this, section, "serviceSignIn");
                }
                finish();
            }

            @Override
            public void onEvent(final FlipboardManager flipboardManager, final Section section, Object throwable) {
                flipboardManager.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is acted on only while the activity is resumed; otherwise the
                        // callback does nothing and the activity stays open.
                        if (resumed) {
                            if (section != null) {
                                ServiceLoginActivity.this.section = section;
                                boolean shownLimitedAccessAlert = ServiceAlerts.INSTANCE.tryShowLimitedAccessAlert(ServiceLoginActivity.this, serviceName, false, new DialogListenerAdapter() {
                                    @Override
                                    public void onDismiss(android.support.v4.app.DialogFragment dialog) {
                                        finishLogin();
                                    }
                                });

                                // When the limited access alert is shown, finishLogin runs from
                                // its onDismiss instead, so the section opens only after the user
                                // closes the alert.
                                if (shownLimitedAccessAlert) {
                                    return;
                                }

                                finishLogin();
                            }
                            else {
                                // A null section means no section came back, so the activity
                                // closes without opening anything.
                                finish();
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (webView != null) {
            long eventTime = SystemClock.uptimeMillis();
            // Stepping back in the web history is allowed at most once per 400 ms and only while
            // isMarkedRead is false. A second press 250 ms after the last one skips the history
            // and goes to the default back handling, which closes the activity.
            if (!flipboardManager.isMarkedRead() && eventTime - lastBackPressTime >= 400) {
                lastBackPressTime = eventTime;
                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
            }
        }
        super.onBackPressed();
    }

    @Override
    public final String getScreenName() {
        return "service_login";
    }

    /**
     * Builds the client only on the first call: the GET_ACCOUNTS permission request must emit
     * before the factory creates the client, and doOnNext stores it in authHelper before onNext
     * reads it. Later calls reuse the stored client.
     */
    private void startGoogleSignIn(final int authScopeType) {
        Observable<GooglePlusSignInClient> observable;
        if (authHelper == null) {
            // the accounts permission is requested before the sign-in client is created
            observable = Observable.just(this)
                    .concatMap(new PermissionRequest(this, Manifest.permission.GET_ACCOUNTS))
                    .map(new GooglePlusSignInClientFactory(authScopeType, this))
                    .doOnNext(new Action1<GooglePlusSignInClient>() {
                        @Override
                        public void call(GooglePlusSignInClient googlePlusSignInClient) {
                            authHelper = googlePlusSignInClient;
                        }
                    });
        } else {
            observable = Observable.just(authHelper);
        }
        observable.subscribe(new EmptyObserver<GooglePlusSignInClient>() {
            @Override
            public void onNext(GooglePlusSignInClient googlePlusSignInClient) {
                if (authHelper.client != null) {
                    // With no pending connection result the client just connects; otherwise the
                    // stored result's resolution is started with request code 9000, which
                    // onActivityResult handles.
                    if (authHelper.connectionResult == null) {
                        authHelper.client.connect();
                    } else {
                        try {
                            authHelper.connectionResult.startResolutionForResult((Activity) authHelper.context, 9000);
                        } catch (IntentSender.SendIntentException ex) {
                            // If the resolution intent cannot be sent, the stale result is dropped
                            // and a plain connect is tried instead.
                            authHelper.connectionResult = null;
                            authHelper.client.connect();
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable e) {
                // Any error in the chain, including a failed permission request, ends in a failure
                // toast; the activity is left open.
                Toaster.showFailToast(ServiceLoginActivity.this, getResources().getString(R.string.google_sign_in_error_aborted));
            }
        });
    }

    @Override
    public final void onTokenReceived(final int authScopeType, final String token) {
        final String service;
        // Maps the scope back to its service name: 2 is "googleplus" and 3 is "youtube". Any other
        // value throws, because no service can be named for it.
        if (authScopeType == 2) {
            service = "googleplus";
        } else if (authScopeType == 3) {
            service = "youtube";
        } else {
            throw new RuntimeException("Google plus sign in succeeds with a service that we don't know. authScopeType is " + authScopeType);
        }
        ActivityDialogs.showAuthenticatingDialog(this);
        FlapService.ResultCallback<UserInfo> callback = new FlapService.ResultCallback<UserInfo>() {

            @Override
            public void onSuccess(final UserInfo info) {
                // The token is cleared on both the success and the error path once the server has
                // answered.
                authHelper.clearToken(token);
                if (info.success) {
                    onLoginSuccess(info);
                } else {
                    log.error("Login to flipboard with Google token error " + info.errormessage);
                    String errorMessage = info.errormessage;
                    if (resumed) {
                        String message = errorMessage == null ? getString(R.string.generic_login_err_msg) : errorMessage;
                        ActivityDialogs.showErrorDialog(ServiceLoginActivity.this, getString(R.string.generic_login_err_title), message, true);
                    }
                }
            }

            @Override
            public void onError(String errorMessage) {
                authHelper.clearToken(token);
                ActivityDialogs.dismissDialog(ServiceLoginActivity.this, "authenticating");
                // An error message of "418" shows the maintenance dialog, whether or not the
                // activity is resumed; other errors show the generic error only while resumed.
                if (errorMessage.equals("418")) {
                    ActivityDialogs.showMaintenanceDialog(ServiceLoginActivity.this);
                } else {
                    if (resumed) {
                        String message = getString(R.string.generic_login_err_msg);
                        ActivityDialogs.showErrorDialog(ServiceLoginActivity.this, getString(R.string.generic_login_err_title), message, true);
                    }
                }
            }
        };
        flipboardManager.flapClientCore.loginWithServiceToken(service, token, callback);
    }

    /**
     * Sign-in client error: the authenticating dialog is always dismissed, but the error dialog is
     * shown only while the activity is resumed.
     */
    @Override
    public final void onError(String message) {
        ActivityDialogs.dismissDialog(this, "authenticating");
        String title = getString(R.string.generic_login_err_title);
        if (resumed) {
            ActivityDialogs.showErrorDialog(this, title, message, true);
        }
    }

    @Override
    protected void onResume() {
        // Each lifecycle hook records its timestamp with the performance trace before calling the
        // base class.
        AppStartTrace.setLauncherActivityOnResumeTime( "flipboard.activities.ServiceLoginActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime( "flipboard.activities.ServiceLoginActivity");
        super.onStart();
    }
}
