/*
 * A WebView configured with DOM storage, an extended user agent, the current user's account
 * cookies and a text zoom taken from preferences. loadUrl hands URLs whose scheme is outside the
 * allowed list to another app when one can resolve them; other URLs load on the UI thread with
 * extra headers. loadDataWithBaseURL reaches the UI thread through LoadDataRunnable. Failures are
 * logged and, when showErrors is set, shown as a toast; a failure during cookie setup also
 * finishes the host activity. Window visibility pauses and resumes the page, and touches record
 * the starting raw Y and scroll offset.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.util.ArrayMap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import flipboard.app.R;
import flipboard.activities.FlipboardActivity;
import flipboard.model.Cookie;
import flipboard.service.Account;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FLWebView extends WebView {

    public static final FlipLog log = FlipLog.getLogger("FLWebView");
    /**
     * Schemes that loadUrl keeps in this view; any other scheme, including a missing one, is first
     * offered to another app through an ACTION_VIEW intent.
     */
    public static final List<String> allowedSchemes = StringUtil.toList(new String[]{"javascript", "flipboard", "flipmag", "http", "https", "about", "mailto"});
    public static final List<String> externalSchemes = StringUtil.toList(new String[]{"market", "intent", "android-app"});
    public static final List<String> httpSchemes = StringUtil.toList(new String[]{"http", "https"});
    public static final List<String> flipboardDomains = StringUtil.toList(new String[]{"reader-app.example", "short-link.example"});

    private final FlipboardManager service = FlipboardManager.getInstance();
    /**
     * Whether failures show a toast; it is false for the inflation constructor and true for the
     * one-argument constructor.
     */
    private boolean showErrors;

    public FLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWebView();
    }

    public FLWebView(Context context, boolean errorsMayPopHostActivity) {
        super(context);
        showErrors = errorsMayPopHostActivity;
        initWebView();
    }

    public FLWebView(Context context) {
        this(context, true);
    }

    private void initWebView() {
        setWebChromeClient(new BlockingWebChromeClient());

        WebSettings settings = getSettings();
        // JavaScript is enabled only when the remote config allows it, while DOM storage is always
        // enabled.
        if (ConfigAccess.getConfigSetting().EnableWebViewJavascript) {
            settings.setJavaScriptEnabled(true);
        }
        settings.setDomStorageEnabled(true);

        String ua = settings.getUserAgentString();
        ua = FlipboardUtils.buildUserAgent(ua);
        settings.setUserAgentString(ua);
        log.debug("init webview with user-agent: %s", new Object[]{settings.getUserAgentString()});
        // Writes each cookie that has a domain as "name=value; domain=d" and syncs after each
        // account's list. Any exception logs, may toast, finishes the host activity and returns
        // before the text zoom and download listener are set. The context must be the host
        // activity type for the casts to succeed.
        try {
            CookieSyncManager.createInstance(getContext());
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeExpiredCookie();
            // Third-party cookies need this per-view call, which exists only from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(this, true);
            }
            for (Account act : service.getCurrentUser().accounts.values()) {
                List<Cookie> cookieList = act.userService.getCookies();
                if (cookieList != null) {
                    for (Cookie cookie : cookieList) {
                        if (cookie.getDomain() != null) {
                            String header = Formatter.format("%s=%s; domain=%s", new Object[]{cookie.getName(), cookie.getValue(), cookie.getDomain()});
                            cookieManager.setCookie(cookie.getDomain(), header);
                        }
                    }
                    CookieSyncManager.getInstance().sync();
                }
            }
        } catch (Exception e) {
            FlipLog.MAIN.errorThrowable(e);
            if (showErrors) {
                Toaster.show((FlipboardActivity) this.getContext(), this.getContext().getResources().getString(R.string.please_try_again_later));
            }
            ((FlipboardActivity) this.getContext()).finish();
            return;
        }

        setTextScale(settings);

        // The view does not download anything itself; the URL goes to whatever app resolves an
        // ACTION_VIEW intent, and it is dropped silently when none does.
        setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (ScreenUtil.canResolveIntent(getContext(), intent)) {
                    getContext().startActivity(intent);
                }
            }
        });

    }

    /**
     * Zoom is the font-size preference, a percent, scaled by the rss_text_scale integer resource
     * as a percent; preference "120" with a resource of 90 gives 120*90/100 = 108. A non-integer
     * preference value makes parseInt throw.
     */
    protected void setTextScale(WebSettings settings) {
        String fontSize = FlipboardManager.getPreferences().getString("pref_font_size", "100");
        settings.setTextZoom(Integer.parseInt(fontSize) * getResources().getInteger(R.integer.rss_text_scale) / 100);
    }

    @Override
    public void loadUrl(final String url) {
        Uri uri = Uri.parse(url);
        // A null scheme is not in the list, so a URL without a scheme also takes this path; when
        // no app resolves the intent, the URL falls through and loads here.
        if (!allowedSchemes.contains(uri.getScheme())) {
            Intent nextIntent = new Intent(Intent.ACTION_VIEW, uri);
            if (ScreenUtil.canResolveIntent(getContext(), nextIntent)) {
                getContext().startActivity(nextIntent);
                return;
            }
        }

        // Off the UI thread the whole call is posted again, so the scheme check also runs a second
        // time on the UI thread.
        if (!service.isOnUiThread()) {
            service.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(url);
                }
            });
        } else {
            // Adds the app header, made of version name, device model and OS version joined by
            // dashes, the default locale as Accept-Language, and a Referer built from the config's
            // format string with the URL-encoded URL.
            Map<String, String> additionalHttpHeaders = new ArrayMap<>();
            additionalHttpHeaders.put("X-Flipboard-App", Formatter.format("%s-%s-%s", new Object[]{FlipboardManager.getInstance().getVersionName(), FlipboardManager.getDeviceModel(), FlipboardManager.getOsVersion()}));
            additionalHttpHeaders.put("Accept-Language", Locale.getDefault().toString());
            try {
                String referer = Formatter.format(ConfigAccess.getConfigSetting().getWebViewRefererString(), new Object[]{WebUtils.urlEncode(url)});
                additionalHttpHeaders.put("Referer", referer);
                super.loadUrl(url, additionalHttpHeaders);
            } catch (NullPointerException ex) {
                log.errorThrowable(ex);
                if (showErrors) {
                    Toaster.show((FlipboardActivity) this.getContext(), this.getContext().getResources().getString(R.string.please_try_again_later));
                }
            }
        }
    }

    @Override
    public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
        // Posts a LoadDataRunnable, which calls this method again on the UI thread so that the
        // else branch runs.
        if (!service.isOnUiThread()) {
            service.runOnUiThread(new LoadDataRunnable(this, baseUrl, data, mimeType, encoding, historyUrl));
        } else {
            try {
                super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            } catch (NullPointerException ex) {
                FlipLog.MAIN.errorThrowable(ex);
                if (showErrors) {
                    Toaster.show((FlipboardActivity) this.getContext(), this.getContext().getResources().getString(R.string.please_try_again_later));
                }
            }
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Other values, such as INVISIBLE, leave the page running as it is.
        if (visibility == View.GONE) {
            this.onPause();
            log.debug("visibility GONE, pausing FLWebView", new Object[0]);
        } else if (visibility == View.VISIBLE) {
            this.onResume();
            log.debug("visibility VISIBILE, resuming FLWebView", new Object[0]);
        }
    }

    @Override
    public void stopLoading() {
        // Runs the UI-thread check before stopping the load.
        FlipboardUtils.checkUiThread("FLWebView:stopLoading");
        super.stopLoading();
    }

    /**
     * Raw screen Y at the first pointer's ACTION_DOWN, reset to 0 on ACTION_UP.
     */
    private float lastTouchY;
    private float scrollYAtTouch;
    private ScrollTouchListener touchListener;

    public void setTouchListener(ScrollTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    public static abstract interface ScrollTouchListener {
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // Only events for pointer index 0 are tracked.
        if (motionEvent.getActionIndex() == 0) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = motionEvent.getRawY();
                    scrollYAtTouch = getScrollY();
                    break;
                case MotionEvent.ACTION_UP:
                    lastTouchY = 0;
                    scrollYAtTouch = 0;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (touchListener != null && lastTouchY >= 0) {
                        motionEvent.getRawY();
                        getScrollY();
                    }
            }
        }

        // A NullPointerException from the WebView's own touch handling is logged, and the event is
        // reported as consumed.
        try {
            return super.onTouchEvent(motionEvent);
        } catch (NullPointerException ex) {
            FlipLog.MAIN.errorThrowable(ex);
            return true;
        }
    }
}
