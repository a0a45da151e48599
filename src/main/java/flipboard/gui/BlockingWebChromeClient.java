/*
 * Keeps web content from opening windows, dialogs or fullscreen views inside the app.
 * onCreateWindow sends a tapped link to an external ACTION_VIEW activity; when the hit test gives
 * no link, it hands WebView a spare WebView whose page starts are forwarded the same way.
 * JavaScript alerts, confirms and prompts run normally only when the page host passes
 * isFlipboardHost. From any other page they are cancelled, and a block usage event is logged with
 * the URL cut at its query. A custom view is reported hidden as soon as it is shown.
 */
package flipboard.gui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.toolbox.usage.UsageEvent;

public class BlockingWebChromeClient extends android.webkit.WebChromeClient {
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
        // The hit test describes what was under the last touch; for a link its extra holds the
        // target URL.
        WebView.HitTestResult hitTestResult = view.getHitTestResult();
        boolean result = false;
        if (hitTestResult != null) {
            String extra = hitTestResult.getExtra();
            if (extra != null) {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(extra)));
                result = true;
            } else {
                // A window opened by script with no link under the touch gets this WebView, whose
                // only job is to catch the URL it starts loading.
                WebView newWebView = new WebView(view.getContext());
                WebViewClient webViewClient = new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // Each page start in the new view launches an external viewer instead of
                        // rendering there.
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                };
                newWebView.setWebViewClient(webViewClient);
                // The transport in resultMsg.obj carries the new WebView back to the opener;
                // setWebView must come before sendToTarget so WebView loads into it.
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();
                result = true;
            }
        }
        // Stays false only when there is no hit test result, which tells WebView that no window
        // was created.
        return result;
    }

    /**
     * Immediately reports the custom view as hidden.
     */
    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // The callback runs right after super, so a page's fullscreen request ends at once.
        callback.onCustomViewHidden();
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        boolean handled;
        if (isFlipboardHost(url)) {
            handled = super.onJsAlert(view, url, message, result);
        } else {
            reportBlockedDialog(url, "alert");
            // Cancelling settles the script's pending call, and returning true keeps the default
            // dialog from showing.
            result.cancel();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        boolean handled;
        if (isFlipboardHost(url)) {
            handled = super.onJsConfirm(view, url, message, result);
        } else {
            reportBlockedDialog(url, "confirm");
            result.cancel();
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        boolean handled;
        if (isFlipboardHost(url)) {
            handled = super.onJsPrompt(view, url, message, defaultValue, result);
        } else {
            reportBlockedDialog(url, "prompt");
            result.cancel();
            handled = true;
        }
        return handled;
    }

    private static void reportBlockedDialog(String url, String displayStyle) {
        if (url != null) {
            url = url.split("\\?")[0];
        }
        UsageEvent event = UsageEvent.create(UsageEvent.EventAction.block, UsageEvent.EventCategory.alert);
        event.set(UsageEvent.CommonEventData.url, url);
        event.set(UsageEvent.CommonEventData.display_style, displayStyle);
        event.submit();
    }

    private static boolean isFlipboardHost(String url) {
        boolean result = false;
        if (url != null) {
            Uri uri = Uri.parse(url);
            String host = uri.getHost();
            if (host != null) {
                // The suffix check needs a leading dot, so a host like "m." plus the domain passes
                // while the domain with extra letters in front of it does not. A null URL, or one
                // with no host such as "about:blank", gives false.
                result = host.equals("flipboard.com") || host.endsWith(".flipboard.com");
            }
        }
        return result;
    }
}
