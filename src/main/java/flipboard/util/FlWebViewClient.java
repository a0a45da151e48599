/*
 * WebView client for article views that routes link taps, logs each page and resource request with
 * the network manager, shows toasts on load errors, and can serve requests from a local download
 * cache. shouldOverrideUrlLoading picks, by scheme and URL pattern, whether to block a URL, pass
 * it to the app's URL handlers, start an email or video activity, or offer an external app;
 * handleFlipmagUrl and handleFlipboardUrl are hooks for the app's own schemes that subclasses may
 * override. shouldInterceptRequest blocks listed ad hosts in offline mode, and otherwise, when
 * config or lost connectivity allows, returns cached bytes while adding to per-category usage
 * counters in FeedItemUtil.
 */
package flipboard.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.FLWebView;
import flipboard.gui.Toaster;
import flipboard.io.AdBlocker;
import flipboard.model.FeedItem;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlipboardManager;
import flipboard.service.FlipboardUrlHandler;
import flipboard.toolbox.ScreenUtil;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

public class FlWebViewClient extends WebViewClient {
    public static final FlipLog LOG = FlipLog.getLogger("FLWebViewClient");
    /**
     * Config flags are read once in the constructor; later config changes do not affect an
     * existing client.
     */
    private final boolean allowPreloadedContent;
    private final boolean allowSharingImageData;
    /**
     * Used with find(), so a match anywhere in the URL counts.
     */
    private static final Pattern YOUTUBE_VIMEO_PATTERN = Pattern.compile("(.*youtube.com/watch\\?v=.*)|(.*vimeo.com/.*\\d+)");
    private static final Pattern FLIPMAG_SCRIPT_PATTERN = Pattern.compile("flipmag-.*.js");

    /**
     * Only gates ad-host blocking in shouldInterceptRequest.
     */
    public boolean offlineMode = false;

    protected Context context;
    private boolean showErrors;
    private final FeedItem feedItem;

    public FlWebViewClient(Context context, FeedItem feedItem) {
        this.context = context;
        this.showErrors = true;
        this.feedItem = feedItem;
        allowPreloadedContent = ConfigAccess.getConfigSetting().AllowUsingPreloadedArticleContent;
        allowSharingImageData = ConfigAccess.getConfigSetting().AllowSharingImageData;
    }

    /**
     * Returning true stops the WebView from loading the URL. The checks run in order: file URLs
     * are always blocked; schemes outside the allowed set are blocked, and external ones are
     * opened outside; http links on app domains go to FlipboardUrlHandler.
     */
    @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean returnValue = false;
        if (url.startsWith("file://")) {
            returnValue = true;
        } else {
            Uri uri = Uri.parse(url);
            if (!FLWebView.allowedSchemes.contains(uri.getScheme())) {
                if (FLWebView.externalSchemes.contains(uri.getScheme())) {
                    ScreenUtil.openExternalUri(context, uri);
                }
                returnValue = true;
            }
            else if (FLWebView.httpSchemes.contains(uri.getScheme()) && FLWebView.flipboardDomains.contains(uri.getHost())
                    && FlipboardUrlHandler.handleUrl(context, uri, getSourceFrom(null), null)) {
                returnValue = true;
            }
            else if (url.startsWith("flipmag:")) {
                // The page bridge is told it is ready before the action runs; substring(8) strips
                // "flipmag:", so "flipmag:share" gives the action "share".
                ScreenUtil.runJavascript(view, "FLBridge.setReady(true);");
                try {
                    handleFlipmagUrl(url.substring(8), uri, view);
                }
                catch (UnsupportedEncodingException e) {
                    FlipLog.MAIN.errorThrowable(e);
                }
                returnValue = true;
            }
            else if (url.startsWith("flipboard:")) {
                ScreenUtil.runJavascript(view, "FLBridge.setReady(true);");
                try {
                    // substring(10) strips "flipboard:", so "flipboard:request-app-sign-out" gives
                    // the action "request-app-sign-out".
                    handleFlipboardUrl(url.substring(10), uri, view);
                }
                catch (UnsupportedEncodingException e) {
                    FlipLog.MAIN.errorThrowable(e);
                }
                returnValue = true;
            }
            else if (url.startsWith("mailto:")) {
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setType("text/html");
                emailIntent.setData(Uri.parse(url));
                if (ScreenUtil.canHandleIntent(context, emailIntent)) {
                    context.startActivity(emailIntent);
                } else {
                    if (showErrors) {
                        // context must be a FlipboardActivity whenever showErrors is on and no app
                        // can send the email.
                        Toaster.showFailToast((FlipboardActivity) context, context.getString(R.string.activity_to_resolve_email_intent_not_found));
                    }
                }
                returnValue = true;
            }
            else if (YOUTUBE_VIMEO_PATTERN.matcher(url).find()) {
                // Video links open through VideoLauncher, tagged with the item's section id when a
                // feed item exists.
                String sectionId = feedItem != null ? feedItem.getSectionID() : null;
                VideoLauncher.openUrl(((FlipboardActivity)context), sectionId, url, "detail");
                returnValue = true;
            }
            else {
                // Last resort: when no view intent is made or starting it throws, the result stays
                // false and the WebView loads the URL itself.
                Intent intent = ScreenUtil.createViewIntent(context, url, FlipboardManager.getInstance().getResources().getString(R.string.view_with_app),
                    ConfigAccess.getConfigSetting().WebViewAppIntentBlacklist);
                if (intent != null) {
                    try {
                        context.startActivity(intent);
                        returnValue = true;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return returnValue;
    }

    @Override public void onLoadResource(WebView view, String url) {
        super.onLoadResource(view, url);
        FlipboardManager.getInstance().getNetworkManager().logWebRequest(url);
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        FlipboardManager.getInstance().getNetworkManager().logWebRequest(url);
    }

    @Override public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        LOG.debug("Error code: %d - %s - %s", errorCode, description, failingUrl);

        if (showErrors) {
            // The failed page is replaced with a blank one, then the toast names a lost connection
            // or a generic retry message.
            view.loadUrl("about:blank");

            if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                Toaster.showFailToast(((FlipboardActivity)context),
                        context.getResources().getString(R.string.network_not_available));
            }
            else {
                Toaster.showFailToast(((FlipboardActivity)context),
                        context.getResources().getString(R.string.please_try_again_later));
            }
        }
    }

    public boolean handleFlipmagUrl(String action, Uri uri, WebView view) throws UnsupportedEncodingException {
        // Default declines every flipmag action; subclasses can override it.
        return false;
    }

    public boolean handleFlipboardUrl(String action, Uri uri, WebView view) throws UnsupportedEncodingException {
        if ("request-app-sign-out".equals(action)) {
            FlipboardManager.getInstance().logout((FlipboardActivity) context);
            return true;
        }

        // Any other action is handled by FlipboardUrlHandler, with the source taken from the URL's
        // "from" parameter.
        return FlipboardUrlHandler.handleUrl(context, uri, getSourceFrom(uri), null);
    }

    /**
     * Example: "flipboard:x?from=feed" gives "feed"; a null URI or a missing or empty parameter
     * gives "articleDetailView".
     */
    private static String getSourceFrom(Uri uri) {
        if (uri != null) {
            String from = uri.getQueryParameter("from");
            if (!TextUtils.isEmpty(from)) {
                return from;
            }
        }
        return "articleDetailView";
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response = null;
        okhttp3.HttpUrl parsedUrl = null;
        try {
            // A parse failure is reported; a null result skips the block check and the cache, so
            // the default path handles the request.
            parsedUrl = okhttp3.HttpUrl.parse(url);
        } catch (Throwable t) {
            CrashReporter.reportNonFatal(t, null);
        }
        boolean shouldBlock = offlineMode && parsedUrl != null && AdBlocker.isBlockedHost(parsedUrl.host());
        if (shouldBlock) {
            response = AdBlocker.createBlockedResponse();
        } else {
            boolean alwaysUsePreloadedContent = !FlipboardManager.getInstance().getNetworkManager().isConnected();
            boolean isImageUrl = allowSharingImageData && parsedUrl != null && isImageUrl(parsedUrl);
            // The cache is tried when offline, when config allows preloaded content, or for image
            // URLs when image sharing is allowed.
            boolean shouldUsePreloadedContent = alwaysUsePreloadedContent || allowPreloadedContent || isImageUrl;
            if (shouldUsePreloadedContent) {
                try {
                    if (parsedUrl != null && parsedUrl.pathSegments() != null && !parsedUrl.pathSegments().isEmpty()) {
                        String fileName = parsedUrl.pathSegments().get(parsedUrl.pathSegments().size() - 1);
                        // For a flipmag script, the URL is recorded while online; when offline the
                        // last recorded URL, or the same URL if none was saved, is requested
                        // instead so an earlier cached script can be served.
                        if (FLIPMAG_SCRIPT_PATTERN.matcher(fileName).matches()) {
                            // record the latest flipmag script url, or reuse the recorded one
                            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                FlipboardManager.getInstance().getPreferences().edit().putString("latest_flipmag_url", parsedUrl.toString()).apply();
                            } else {
                                parsedUrl = okhttp3.HttpUrl.parse(FlipboardManager.getInstance().getPreferences().getString("latest_flipmag_url", parsedUrl.toString()));
                            }
                        }
                    }

                    Pair<byte[], okhttp3.MediaType> result = null;
                    if (parsedUrl != null) {
                        // Image URLs are resolved to the best cached variant and fetched with the
                        // image client; all other URLs use the default download.
                        if (isImageUrl(parsedUrl)) {
                            String cacheUrl = ImageManager.createBuilder(context).load(parsedUrl.toString()).resolveBestUrl();
                            if (cacheUrl != null) {
                                result = DownloadCache.INSTANCE.downloadBytesWithType(cacheUrl, ImageManager.INSTANCE.getImageDownloadClient());
                            }
                        } else {
                            result = DownloadCache.INSTANCE.downloadBytesWithTypeDefault(parsedUrl.toString());
                        }

                    }
                    String mimeType = null;
                    String encoding = null;
                    byte[] data = null;
                    // The MIME string is built as "type/subtype", e.g. "text" and "html" give
                    // "text/html"; the charset name becomes the encoding when one is given.
                    if (result != null) {
                        data = result.first;
                        if (result.second != null) {
                            mimeType = result.second.type();
                            String mimeSubType = result.second.subtype();
                            if (mimeType != null && mimeSubType != null) {
                                mimeType = mimeType + "/" + mimeSubType;
                            }
                        }
                        if (result.second != null) {
                            Charset charset = result.second.charset((Charset) null);
                            if (charset != null) {
                                encoding = charset.name();
                            }
                        }
                    }
                    // Only non-empty data with a known MIME type is served; counters go to images
                    // first, then flipmag items, RSS items, then everything else.
                    if (data != null && mimeType != null && data.length > 0) {
                        AtomicInteger count;
                        AtomicLong bytes;
                        if (mimeType.startsWith("image")) {
                            count = FeedItemUtil.shareImageCount;
                            bytes = FeedItemUtil.shareImageBytes;
                        } else if (feedItem != null && feedItem.isFlipmagItem()) {
                            count = FeedItemUtil.magazineUsedCount;
                            bytes = FeedItemUtil.magazineUsedBytes;
                        } else if (feedItem != null && feedItem.isRssItem()) {
                            count = FeedItemUtil.rssUsedCount;
                            bytes = FeedItemUtil.rssUsedBytes;
                        } else {
                            count = FeedItemUtil.otherUsedCount;
                            bytes = FeedItemUtil.otherUsedBytes;
                        }

                        count.incrementAndGet();
                        bytes.addAndGet(data.length);

                        response = new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(data));
                    }
                } catch (Throwable t) {
                    // Any failure while reading the cache is reported and the request falls
                    // through to the default handling below.
                    CrashReporter.reportNonFatal(t, null);
                }
            }
            if (response == null) {
                response = super.shouldInterceptRequest(view, url);
            }
        }

        return response;
    }

    private static boolean isImageUrl(okhttp3.HttpUrl url) {
        // Matches by path suffix only, case-sensitive and ignoring the query; "/photo.png" matches
        // but "/photo.PNG" does not.
        String path = url.encodedPath();
        return path.endsWith("jpg") || path.endsWith("jpeg") || path.endsWith("png") || path.endsWith("gif");
    }
}
