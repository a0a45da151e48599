/*
 * Shows a flipmag item as HTML in a WebView and exposes it as a set of flippable pages, with ad
 * views placed between them. The constructor sets up the WebView, a URL-intercepting client and a
 * JavaScript interface, and defers the load until the first layout. That first onLayout loads the
 * page and fills the shared WindowData with page sizes, orientation, feature flags, end-of-article
 * HTML and audio state, which the page reads back as JSON through FLBridge. The page calls back
 * through special URLs that FlipmagWebClient dispatches to remeasure content, hide the loading
 * indicator, signal pageLoadSubject, open images, video or audio, and record per-page social bar
 * styles. getPageCount, drawPage and setCurrentPage work in page indexes that include ad pages;
 * web pages are mapped to scroll offsets after subtracting the ad pages before them.
 */
package flipboard.gui.item;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flipboard.goldengate.Callback;

import rx.Observable;
import rx.subjects.Subject;

import flipboard.activities.DetailActivity;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.ImagePopupActivity;
import flipboard.app.R;
import flipboard.app.flip.FlipPage;
import flipboard.app.flip.PageSource;
import flipboard.base.BaseModel;
import flipboard.base.JsonHelper;
import flipboard.gui.FLBusyView;
import flipboard.gui.FLViewFlipper;
import flipboard.gui.FLWebView;
import flipboard.gui.SocialBarTablet;
import flipboard.gui.Toaster;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FeedItemUtil;
import flipboard.service.FlapService;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.service.audio.AudioPlayer;
import flipboard.service.audio.MediaPlayerService;
import flipboard.service.audio.AudioPlayer2;
import flipboard.toolbox.Observer;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.usage.SessionState;
import flipboard.util.FlWebViewClient;
import flipboard.util.FlipboardUtils;
import flipboard.util.FlipLog;
import flipboard.util.MeteringHelper;
import flipboard.util.Navigator;
import flipboard.util.VideoLauncher;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An HTML based detail view for flipmags, with a callback bridge that can be used from the web page.
 * Uses native WebView.
 */
public final class FlipmagDetailView extends FLViewFlipper implements PageSource, DetailItemView {
    /**
     * Static, so the static FLBridge class can log through it as well as the inner classes.
     */
    public static final FlipLog LOG = FlipLog.getLogger("flipmag");

    /**
     * Singleton used here to post work onto the UI thread and to delay hiding the loading
     * indicator.
     */
    public final FlipboardManager manager;
    /**
     * Set from the "flipmag_to_flipmag_links" preference. When true, the end of a page load and
     * "pagination-did-finish" collect link targets and resolve their source magazines.
     */
    boolean linksOpenInFlipmag;
    /**
     * Starts at 1 and is replaced by the display density in the constructor; it converts between
     * the page's CSS pixels and device pixels.
     */
    protected float density;
    /**
     * The page height and width are set from the WebView size, in device pixels, on the first
     * layout. They are the divisors in getPageCount and the scroll step in drawPage and
     * setCurrentPage.
     */
    protected float pageHeight;
    protected float pageWidth;
    /**
     * The content size in device pixels: the page's scroll size times density, rounded up, written
     * asynchronously by updateContentSize.
     */
    protected float contentHeight;
    protected float contentWidth;
    protected FeedItem item;
    /**
     * Set only when a WebView is set up, that is, when the item is not a "status" item and has a
     * flipmag URL; otherwise it stays null.
     */
    public FlipmagCallbacks bridge;
    public String referrer;
    /**
     * Maps a web page index, not counting ad pages, to the style string the page sent; the value
     * "hidden" hides the tablet social bar and close button for that page. Entries are overwritten
     * per key and never removed.
     */
    protected Map<Integer, String> socialBarStyles;

    FLWebView webView;
    private View socialBar;
    private View closeButton;
    private FLBusyView loadingSpinner;
    private View loadingIndicator;
    /**
     * True from construction until hideLoadingIndicator runs. While true, link taps in the page
     * don't open a new detail view.
     */
    protected boolean touchLocked;
    private int nextViewIndex;
    /**
     * Stores the raw index passed to setCurrentPage, counting ad pages.
     */
    private int currentPage;
    /**
     * Makes sure articleViewIsVisible is reported as true at most once for this view.
     */
    private boolean articleViewShown;

    /**
     * Link targets scraped from the page HTML, without duplicates; created lazily and never
     * cleared.
     */
    List<String> pendingUrls;
    /**
     * Created lazily on the first resolution pass; it maps a link URL to the source magazine URL
     * returned for it.
     */
    Map<String, String> sourceMagazineUrls;

    private SparseArray<View> adPages; // There is one index entry per Ad page encountered in the Flipmag.

    /**
     * Holds the flipmag URL from the constructor until the first onLayout loads it and sets it
     * back to null, so the page loads only once.
     */
    private String pendingUrl;

    /**
     * Can be null. In that case audio requests from the page are handed to an external player
     * through an intent.
     */
    final AudioPlayer audioPlayer;
    /**
     * Created lazily on the first audio request with a player present, and removed from the player
     * in onDetachedFromWindow.
     */
    Observer<AudioPlayer, AudioPlayer.AudioEvent, Object> audioListener;
    /**
     * The WebView size in density-independent pixels, rounded up, computed on the first layout.
     */
    float scaledWidth;
    float scaledHeight;

    private SharedPreferences prefs;
    /**
     * One instance shared with FLBridge. onLayout fills it right after issuing loadUrl, and the
     * page sees whatever values are set when its script calls getFlipmagVariables.
     */
    final WindowData windowData = new WindowData();

    /**
     * Receives true and then completion once "pagination-did-finish" arrives; the replay buffer
     * lets subscribers that arrive later still get the value.
     */
    Subject<Boolean, Boolean> pageLoadSubject;

    /**
     * Wraps the subject so callers can subscribe but cannot emit.
     */
    public Observable<Boolean> getPageLoadObservable() {
        return pageLoadSubject.asObservable();
    }

    /**
     * The variables handed to the page as JSON by FLBridge.getFlipmagVariables. The boxed fields
     * stay null until onLayout assigns them.
     */
    public static class WindowData extends BaseModel {
        Boolean flipboardNativeFlip;
        Boolean flipboardMagazine;
        Boolean flipboardCloseAction;
        Boolean flipboardSignalTapToClose;
        Boolean flipboardNeedsPageReady;
        Boolean flipboardBridgeEnabled;
        Boolean flipboardShowImageEnabled;
        Boolean flipboardShowClickRect;
        Boolean flipboardUsageEnabled;
        Boolean flipboardUseClickEventsInsteadOfTaps;
        String flipboardEndOfArticleHTML;
        String flipboardServiceSubscriptionStatus;
        String flipboardFtEid;
        String flipboardAudioUrl;
        Integer flipboardAudioState;
        Integer flipboardAudioTime;
        Integer flipboardOrientation;
        Boolean articleViewIsVisible;
        Boolean flipboardAndroidAllowMultipleImageParams;
        Boolean flipboardNativeAdManagerEnabled;
        Boolean flipboardAudio;
        PageSizes flipboardPageSizes;
        MeteringHelper.MeteringFooter flipboardMagazineData;
        float flipboardSocialBarHeight;
    }

    /**
     * Page sizes for both orientations, in density-independent pixels, so the page can lay out for
     * either one.
     */
    public static class PageSizes extends BaseModel {
        public final Size portrait;
        public final Size landscape;

        PageSizes(Size portrait, Size landscape) {
            this.portrait = portrait;
            this.landscape = landscape;
        }
    }

    /**
     * One page size in density-independent pixels, as computed in onLayout.
     */
    public static class Size extends BaseModel {
        public final float width;
        public final float height;

        Size(float width, float height) {
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Builds the view for one item. The tablet layout supplies a social bar and a close corner;
     * the phone layout uses its toolbar as socialBar and leaves closeButton null.
     */
    public FlipmagDetailView(DetailActivity activity, final FeedItem item, String referrer) {
        super(activity);
        this.manager = FlipboardManager.getInstance();
        this.linksOpenInFlipmag = false;
        this.density = 1f;
        this.pageHeight = 0;
        this.pageWidth = 0;
        this.contentHeight = 0;
        this.contentWidth = 0;
        this.audioPlayer = manager.getAudioManager();
        this.articleViewShown = false;
        // Holds at most two values; toSerialized serializes onNext and onCompleted when they are
        // called from different threads.
        this.pageLoadSubject = rx.subjects.ReplaySubject.<Boolean>createWithSize(2).toSerialized();
        this.adPages = new SparseArray<>();
        this.item = item;
        this.referrer = referrer;
        this.socialBarStyles = new android.support.v4.util.ArrayMap<>();

        if (FlipboardManager.getInstance().isTablet()) {
            inflate(activity, R.layout.detail_item_flipmag_tablet, this);
            this.socialBar = findViewById(R.id.social_bar);
            this.closeButton = findViewById(R.id.close_corner);
        } else {
            inflate(activity, R.layout.detail_item_flipmag, this);
            this.socialBar = findViewById(R.id.toolbar);
        }

        DetailActivity.setupDetailToolbar(this, item, activity);
        this.loadingSpinner = (FLBusyView) findViewById(R.id.loading_indicator_spinner);
        this.loadingIndicator = findViewById(R.id.loading_indicator_with_text);
        // Only the primary page fades in a loading indicator. Tablets use the indicator with text
        // and phones use the spinner; it is hidden again in hideLoadingIndicator.
        if (isPrimaryPage()) {
            FlipboardUtils.checkUiThread("FlipmagDetailViewTablet:showLoadingIndicator");
            View view = FlipboardManager.getInstance().isTablet() ? loadingIndicator : loadingSpinner;
            if (view != null && view.getVisibility() != VISIBLE) {
                if (isPrimaryPage()) {
                    view.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in));
                }
                view.setVisibility(VISIBLE);
            }
        }

        // Touch stays locked until pagination finishes or a load error hides the indicator.
        touchLocked = true;

        String type = item.getType();

        // May be null. Together with the "status" type check below, this decides whether the
        // WebView, bridge and pending load are set up at all.
        String url = FeedItemUtil.rewriteFlipmagUrl(item.getSourceMagazineURL());

        density = getResources().getDisplayMetrics().density;

        prefs = FlipboardManager.getPreferences();
        if (prefs.getBoolean("flipmag_to_flipmag_links", false)) {
            linksOpenInFlipmag = true;
        }

        // Status items and items without a flipmag URL get no WebView setup, so bridge and
        // pendingUrl stay null and onLayout loads nothing.
        if (!"status".equals(type) && url != null) {


            webView = (FLWebView) findViewById(R.id.web_preview);
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return touchLocked; // If touch is locked, webview doesn't process touch events
                }
            });
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setPadding(0, 0, 0, 0);
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setHapticFeedbackEnabled(false);
            // Consumes every long press so the WebView's default long-press handling does not run.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true; // return true to indicate that we have handled the event
                }
            });

            WebSettings webSettings = webView.getSettings();
            webSettings.setPluginState(WebSettings.PluginState.OFF);

            // Overview mode, wide viewport and zoom are all off, so the page lays out at the
            // WebView's own CSS size without scaling.
            webSettings.setLoadWithOverviewMode(false);
            webSettings.setUseWideViewPort(false);
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSupportZoom(false);
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // Enable page caching of flipmag
            // Appends the OS release, SDK level, manufacturer and model to the default user agent.
            // For example, release 7.0 with SDK 24 adds "/7.0(24)/" followed by manufacturer, "/"
            // and model.
            webSettings.setUserAgentString(webSettings.getUserAgentString() + "/" + Build.VERSION.RELEASE + "("
                    + Build.VERSION.SDK_INT + ")" + "/" + Build.MANUFACTURER + "/" + Build.MODEL);
            // The bridge holds the same WindowData instance that onLayout fills, so the page reads
            // the current values.
            FLBridge flBridge = new FLBridge(windowData);
            // Page scripts reach FLBridge's log and getFlipmagVariables under the global name
            // "FLBridgeAndroid".
            webView.addJavascriptInterface(flBridge, "FLBridgeAndroid");
            final WebViewClient wvc = new FlipmagWebClient(getContext());
            webView.setWebViewClient(wvc);
            // Returns true for move events so drags never scroll the WebView; pages change only
            // through scrollTo and the canvas translation in drawPage. Other events go on to the
            // WebView.
            webView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        return true;
                    }
                    return false; // Don't consume this event
                }
            });

            this.bridge = new FlipmagBridge(webView);
            // The load waits for onLayout, because the page sizes sent to the page depend on the
            // laid-out WebView size.
            pendingUrl = url;
        }
    }

    /**
     * Non-static inner client that reads and updates the enclosing view's state: item,
     * touchLocked, bridge, the link lists and the audio listener.
     */
    final class FlipmagWebClient extends FlWebViewClient {
        public FlipmagWebClient(Context context) {
            super(context, item);
        }

        /**
         * Measures content once the document finishes. If flipmag links are enabled, it also
         * resolves any links already collected, which on the first load is none.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            LOG.debug("onPageFinished %s", url);
            updateContentSize();
            if (linksOpenInFlipmag) {
                resolveSourceMagazines();
            }
        }

        /**
         * Also calls hideLoadingIndicator, which clears touchLocked, so a failed page still reacts
         * to touches.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            LOG.debug("Error code: %d - %s", errorCode, description);
            super.onReceivedError(view, errorCode, description, failingUrl);
            LOG.debug("Error code: %d - %s", errorCode, description);
            // Hide the busy view so that it does not stay up after a failed load.
            hideLoadingIndicator();
        }

        /**
         * Always returns true, so the WebView never navigates by itself. URLs containing
         * "flipCart=1" log an add-to-cart usage event first. Whatever the base client does not
         * claim opens as a new detail view, but only after the loading indicator has been hidden.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LOG.debug("load url %s - %s", url, touchLocked);

            if (url != null && url.contains("flipCart=1")) {
                UsageEvent.create(UsageEvent.EventAction.add_to_cart, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.item_partner_id, item.getPartnerID())
                        .set(UsageEvent.CommonEventData.url, item.getSourceURL())
                .set(UsageEvent.CommonEventData.item_id, item.getId())
                .submit();
            }
            // Let the base client handle special URLs first.
            if (super.shouldOverrideUrlLoading(view, url)) {
                return true;
            }

            if (!touchLocked) {
                FlipboardUtils.openDetail(getContext(), url, item.getSectionID());
            }
            return true;
        }

        /**
         * Handles "//audio" calls from the page once the base client has declined. It pulls a
         * stream URL and an action from the query, then plays, pauses or resumes through
         * audioPlayer, or hands the stream to an external app. It returns true even for calls it
         * does not recognise.
         */
        @Override
        public boolean handleFlipboardUrl(String url, Uri uri, WebView view) throws UnsupportedEncodingException {
            // handle generic flipboard api calls
            LOG.debug("processflipboardBridge %s", url);
            if (super.handleFlipboardUrl(url, uri, view)) {
                return true;
            }

            if (url.startsWith("//audio")) {
                AudioPlayer.log.debug("uri %s", uri);
                String audioUrl = uri.getQueryParameter("audioURL");
                AudioPlayer.log.debug("audioUrl %s", audioUrl);
                String streamUrl = null;
                // When the URI parser yields no audioURL, the value is cut out of the raw string
                // by hand. For "//audio?audioURL=a%2Fb&action=pause", streamUrl becomes "a%2Fb" up
                // to the "&", left undecoded because the WebView already encoded it.
                if (audioUrl == null && url.contains("audioURL=")) {
                    String startKey = "audioURL=";
                    int start = url.indexOf(startKey) + startKey.length();
                    if (start >= 0) {
                        // assume audioUrl is the only parameter
                        // implicitly encoded by WebView
                        int end = url.indexOf("&", start);
                        if (end >= 0) {
                            streamUrl = url.substring(start, end);
                        } else {
                            streamUrl = url.substring(start);
                        }
                    }
                } else {
                    // A value the parser did find is URL-decoded as UTF-8; a malformed escape is
                    // logged and leaves streamUrl null.
                    try {
                        if (audioUrl != null) {
                            streamUrl = URLDecoder.decode(audioUrl, "UTF-8");
                        }
                    } catch (IllegalArgumentException e) {
                        FlipLog.MAIN.errorThrowable(e);
                    }
                }
                AudioPlayer.log.debug("audioUrl %s - streamUrl %s", audioUrl, streamUrl);
                String action = uri.getQueryParameter("action");
                // The same manual cut is used for action, except for URLs that start with
                // "//audio?title="; those keep action null and fall through to the play branch.
                if (action == null && !url.startsWith("//audio?title=")) {
                    String key = "action=";
                    int start = url.indexOf(key);
                    if (start >= 0) {
                        start += key.length();
                        // assume action is the only parameter
                        // implicitly encoded by WebView
                        int end = url.indexOf("&", start);
                        if (end >= 0) {
                            action = url.substring(start, end);
                        } else {
                            action = url.substring(start);
                        }
                    }
                }
                AudioPlayer.log.debug("audioUrl %s - action %s", audioUrl, action);

                // Only warns the user; the code below still runs with the null values.
                if (streamUrl == null && action == null) {
                    Toaster.showFailToast((FlipboardActivity) getContext(), getResources().getString(R.string.audio_error_message_audio_may_no_longer_be_available));
                }

                if (audioPlayer == null) {
                    // if the user does not have access to the audio functionality, open an intent
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_VIEW);
                    if (streamUrl != null) {
                        i.setDataAndType(Uri.parse(streamUrl), "audio/*");
                        getContext().startActivity(i);
                    }
                    bridge.audioPlaybackDidFinish();
                } else {
                    final String streamUrlForListener = streamUrl;
                    // The observer is registered once. It forwards player state changes to the
                    // page and shows error toasts.
                    if (audioListener == null) {
                        audioPlayer.addObserver(audioListener = new Observer<AudioPlayer, AudioPlayer.AudioEvent, Object>() {
                            @Override
                            public void onEvent(AudioPlayer observable, AudioPlayer.AudioEvent type, Object arg) {
                                switch (type) {
                                    case PLAYERSTATE_CHANGED:
                                        final AudioPlayer2.PlayerState playerState = (AudioPlayer2.PlayerState) arg;
                                        LOG.debug("got playerstate changed with %s", playerState);
                                        // The state change is forwarded to the page on the UI
                                        // thread through runOnUiThread. STARTED, PAUSED, PREPARED
                                        // and STOPPED map to the bridge's start, pause, buffering
                                        // and finish calls, and any other state is ignored.
                                        FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                switch (playerState) {
                                                    case STARTED:
                                                        bridge.audioPlaybackDidStart(streamUrlForListener);
                                                        break;
                                                    case PAUSED:
                                                        bridge.audioPlaybackDidPause(streamUrlForListener);
                                                        break;
                                                    case PREPARED:
                                                        bridge.audioBufferingDidStart(streamUrlForListener);
                                                        break;
                                                    case STOPPED:
                                                        bridge.audioPlaybackDidFinish(streamUrlForListener);
                                                        break;
                                                }
                                            }
                                        });
                                        break;
                                    // Error toasts appear only while the hosting FlipboardActivity
                                    // is resumed. The message depends on whether the network
                                    // manager reports a connection.
                                    case PLAYER_ERROR:
                                        if (getContext() instanceof FlipboardActivity) {
                                            FlipboardActivity activity = (FlipboardActivity) getContext();
                                            if (activity.resumed) {
                                                if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                                    Toaster.showFailToast((FlipboardActivity) getContext(), getContext().getString(R.string.audio_error_message_check_internet_connection));
                                                } else {
                                                    Toaster.showFailToast((FlipboardActivity) getContext(), (getContext().getString(R.string.audio_error_title_unable_to_play_item)));
                                                }
                                            }
                                        }
                                        break;
                                }
                            }
                        });
                    }
                    // With no action, playback starts. If the item has a matching audio item, it
                    // plays with its section; otherwise the raw stream plays with the title and
                    // artist query parameters.
                    if (action == null) {
                        FeedItem audioItem = item.getAudioItem(streamUrl);
                        if (audioItem != null) {
                            audioPlayer.playItem(audioItem, manager.getCurrentUser().findSection(item.getSectionID()), "playFromFlipmag");
                        } else {
                            audioPlayer.playStream(streamUrl, uri.getQueryParameter("title"), uri.getQueryParameter("artist"), "playFromFlipmag");
                        }
                    } else {
                        if (action.equals("pause")) {
                            audioPlayer.pause("pauseFromFlipmag");
                        } else if (action.equals("")) {
                            AudioPlayer player = audioPlayer;
                            if (player.isServiceBound()) {
                                // Resume the current stream, or start streaming the requested one
                                MediaPlayerService service = player.mediaPlayerService;
                                if (service.currentTrack != null && service.currentTrack.streamUrl.equals(streamUrl)) {
                                    service.resumePlayback("resumeFromFlipmag");
                                } else {
                                    service.playStream(streamUrl, null, null);
                                }
                            }
                        }
                    }
                }
            }
            return true;
        }

        /**
         * Dispatches page-to-app calls by exact name or URL prefix after the base client declines
         * them. It returns true for every URL, including unknown ones, so none of them navigates.
         */
        @Override
        public boolean handleFlipmagUrl(String url, Uri uri, WebView view) throws UnsupportedEncodingException {
            // handle flipmag api calls
            if (super.handleFlipmagUrl(url, uri, view)) {
                return true;
            }
            LOG.debug("processFlipmagBridge - %s", url);
            // The page has finished laying out its pages. Touch is unlocked, content is remeasured
            // because images and HTML blocks may have changed its size, links are collected if
            // enabled, and pageLoadSubject fires.
            if (url.equals("pagination-did-finish")) {
                hideLoadingIndicator();
                // Magazines may load content asynchronously, both images
                // as well as html blocks, so we need to update content size here.
                updateContentSize();

                if (linksOpenInFlipmag) {
                    bridge.getHtml(new Callback() {
                        @Override
                        public void onResult(Object object) {
                            String html = (String) object;
                            // Scans for each `<a href="`, skips its 9 characters and takes the
                            // text up to the next quote, which becomes the new search start. For
                            // `<a href="x.html">` that yields "x.html".
                            int i = 0;
                            while (true) {
                                int start = html.indexOf("<a href=\"", i);
                                if (start < 0) {
                                    break;
                                }
                                start += 9;
                                i = html.indexOf("\"", start);
                                String url = html.substring(start, i);
                                if (pendingUrls == null) {
                                    pendingUrls = new ArrayList<>();
                                }
                                if (!pendingUrls.contains(url)) {
                                    pendingUrls.add(url);
                                }
                            }
                            resolveSourceMagazines();
                        }
                    });
                }
                // The subject completes right after the value, so any later
                // "pagination-did-finish" emits nothing further.
                pageLoadSubject.onNext(true);
                pageLoadSubject.onCompleted();
            } else if (url.equals("pageready")) {
                System.out.println("Page ready");
                // Report the load time of the flipmag.
                boolean isSessionTrackingActivity = SessionState.sessionId != null &&
                        item != null &&
                        item.getId().equals(SessionState.sessionId);

                if (isSessionTrackingActivity && SessionState.timestamp > 0)  {
                    long time = System.currentTimeMillis() - SessionState.timestamp;
                    String itemUrl = null;
                    if (webView != null) {
                        itemUrl = webView.getUrl();
                    }
                    AppUsageManager.reportPerformance(
                            UsageEvent.EventAction.timing,
                            "flipmag_load",
                            item.getSectionID(),
                            referrer,
                            item.getPartnerID(),
                            itemUrl,
                            time);
                    SessionState.timestamp = 0;
                }
            } else if (url.startsWith("//log?msg=")) {
                String msg = url.substring(10);
            } else if (url.startsWith("//play-video")) {
                String videoUrl = uri.getQueryParameter("url");
                VideoLauncher.openUrl((FlipboardActivity) getContext(), item.getSectionID(), videoUrl, "detail");
            } else if (url.startsWith("//showHTML")) {
                LOG.debug("FLBridge showHtml %s", url);
                Intent intent = Navigator.createDetailIntent(getContext(), null, item.getSectionID(), true, false, "detail");
                intent.putExtra("flipmag_show_html", url.replace("//showHTML?url=", ""));
                getContext().startActivity(intent);
            } else if (url.startsWith("//showImage")) {
                try {
                    final String imageUrl = uri.getQueryParameter("url");
                    LOG.debug("FLBridge showImage %s, imageUrl %s", url, imageUrl);

                    String clientRectJson = uri.getQueryParameter("clientRect");
                    if (clientRectJson == null) {
                        showDetailImage(imageUrl);
                    } else {
                        try {
                            JSONObject clientRectObject = new JSONObject(clientRectJson);

                            float imageDensity = getContext().getResources().getDisplayMetrics().density;

                            // Note that left, top, width and height are all integers,
                            // so we don't lose any decimal data
                            int left = (int) (clientRectObject.getInt("left") * imageDensity);
                            int top = (int) (clientRectObject.getInt("top") * imageDensity);
                            int width = (int) (clientRectObject.getInt("width") * imageDensity);
                            int height = (int) (clientRectObject.getInt("height") * imageDensity);

                            Rect clientRect = new Rect(left, top, left + width, top + height);

                            Intent intent = ImagePopupActivity.createIntent(getContext(),
                                    imageUrl, item.getSourceURL(), clientRect,
                                    android.support.v4.content.ContextCompat.getColor(context, R.color.background_light));
                            // Replaces the activity's default transition with no animation when
                            // the popup opens.
                            getContext().startActivity(intent);
                            ((Activity) context).overridePendingTransition(0, 0);


                        } catch (JSONException e) {
                            // A clientRect that cannot be parsed falls back to the plain detail
                            // image view.
                            LOG.errorThrowable(e);
                            showDetailImage(imageUrl);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    FlipLog.MAIN.errorThrowable(e);
                }
            } else if (url.startsWith("//update-pagecount?pageCount=")) {
                try {
                    final String search = "//update-pagecount?pageCount=";
                    String countStr = url.substring(search.length());
                    final int count = Integer.parseInt(countStr);
                    LOG.debug("update pagecount for %d", count);
                    updateContentSize();
                } catch (NumberFormatException nfe) {
                    LOG.errorThrowable(nfe);
                }
            } else if (url.startsWith("//update-pageindex?pageIndex=")) {
                try {
                    final String search = "//update-pageindex?pageIndex=";
                    String indexStr = url.substring(search.length());
                    final int index = Integer.parseInt(indexStr);
                    LOG.debug("update page index for %d", index);
                } catch (NumberFormatException nfe) {
                    LOG.errorThrowable(nfe);
                }
            } else if (url.startsWith("//update-snapshot?pageIndex=")) {
                try {
                    final String search = "//update-snapshot?pageIndex=";
                    String indexStr = url.substring(search.length());
                    final int index = Integer.parseInt(indexStr);
                    LOG.debug("update snapshot for %d", index);
                } catch (NumberFormatException nfe) {
                    LOG.errorThrowable(nfe);
                }
            } else if (url.startsWith("//update-stats?stats=")) {
                // Stats updates are ignored
            } else if (url.startsWith("//set-socialbar-styles?barstyles=")) {
                try {
                    final String search = "//set-socialbar-styles?barstyles=";
                    String jsonStr = url.substring(search.length());
                    JSONObject object = new JSONObject(URLDecoder.decode(jsonStr, "UTF-8"));
                    Iterator keysIterator = object.keys();
                    while (keysIterator.hasNext()) {
                        String keyString = (String) keysIterator.next();
                        socialBarStyles.put(Integer.parseInt(keyString), object.get(keyString).toString());
                    }

                } catch (Exception e) {
                    FlipLog.MAIN.errorThrowable(e);
                }
            } else if (url.startsWith("//request-jsonp?url=")) {
                try {
                    final String search = "//request-jsonp?url=";
                    String urlStr = url.substring(search.length());
                    String jsonUrl = URLDecoder.decode(urlStr, "UTF-8");
                    LOG.debug("request jsonp with %s", jsonUrl);
                } catch (IllegalArgumentException e) {
                    FlipLog.MAIN.errorThrowable(e);
                }
            }
            return true;
        }

        /**
         * Requests for "/assets/fonts/<name>" are served from the app's "fonts" asset folder. If
         * that exact name is missing, the other extension is tried, so "a.otf" falls back to
         * "a.ttf" and the reverse. Anything else, or an unreadable asset, goes to the base client.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            if (url.contains("/assets/fonts/")) {
                try {
                    String fontPath = url.substring(url.lastIndexOf("/") + 1);
                    if (isAssetFont(fontPath)) {
                        return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + fontPath));
                    } else {
                        String alternativeFontPath;
                        if (fontPath.endsWith(".otf")) {
                            alternativeFontPath = fontPath.replace(".otf", ".ttf");
                        } else {
                            alternativeFontPath = fontPath.replace(".ttf", ".otf");
                        }
                        if (isAssetFont(alternativeFontPath)) {
                            return new WebResourceResponse("text/css", "UTF-8", getContext().getAssets().open("fonts/" + alternativeFontPath));
                        }
                    }
                } catch (IOException e) {
                    FlipLog.MAIN.errorThrowable(e);
                }
            }

            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Lists the "fonts" asset folder on every call and checks for an exact file-name match.
         */
        private boolean isAssetFont(String fontPath) throws IOException {
            return Arrays.asList(getResources().getAssets().list("fonts")).contains(fontPath);
        }
    }

    /**
     * Method for resolving source magazines for any links on flipmag pages, allowing
     * flipmag-to-flipmag links.
     */
    void resolveSourceMagazines() {
        // Sends one request per collected URL, encoded first. A successful reply with a
        // sourceMagazineURL stores the mapping, and failures are only logged. The list is not
        // cleared, so each call asks for every collected URL again.
        if (pendingUrls == null || pendingUrls.isEmpty()) {
            return;
        }

        // Resolve the collected urls
        for (final String url : pendingUrls) {
            if (sourceMagazineUrls == null) {
                sourceMagazineUrls = new android.support.v4.util.ArrayMap<>();
            }

            FlapService.ResultCallback callback = new FlapService.ResultCallback() {
                @Override
                public void onSuccess(Object data) {
                    Map<?, ?> map = (Map<?, ?>) data;
                    LOG.debug("notifySuccess %s for url %s", map, url);
                    if (StringUtil.getBoolean(map, "success", false) && StringUtil.getString(map, "sourceMagazineURL") != null) {
                        // Writes lock the map itself so that results from separate callbacks don't
                        // interleave their puts.
                        synchronized (sourceMagazineUrls) {
                            sourceMagazineUrls.put(url, StringUtil.getString(map, "sourceMagazineURL"));
                        }
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    LOG.debug("notifyFailure %s for url %s", errorMessage, url);
                }
            };
            FlapService flapService = FlipboardManager.getInstance().flapClientCore;
            User user = FlipboardManager.getInstance().getCurrentUser();
            String encodedUrl = WebUtils.urlEncode(url);
            flapService.new SourceMagazineUrlRequest(user).requestSourceMagazineUrl(encodedUrl, callback);
        }
    }

    /**
     * Fills every child, meaning the WebView and each ad page, to the full size. On the first pass
     * with a pending URL, it also loads the page and computes the WindowData values.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        int width = right - left;
        int height = bottom - top;

        int count = getChildCount();
        for (int i = count; --i >= 0;) {
            View child = getChildAt(i);
            child.layout(0, 0, width, height);
        }

        // The url is loaded once the view has been laid out, so the page sizes can be computed.
        if (pendingUrl != null) {
            webView.loadUrl(pendingUrl);

            // Density-independent size, rounded up. For example, 1080 device pixels at density
            // 2.625 gives 411.43, which becomes 412.
            scaledWidth = (float)Math.ceil((float)webView.getWidth() / density);
            scaledHeight = (float)Math.ceil((float)webView.getHeight() / density);
            pageHeight = (float)webView.getHeight();
            pageWidth = (float)webView.getWidth();
            LOG.debug("FlipmagDetailView density %f, w %f, h %f, -> w %f, h %f = %f",
                    density, webView.getWidth(), webView.getHeight(),
                    scaledWidth, scaledHeight, pageHeight);

            // The current orientation uses the WebView's real size. The other orientation is
            // estimated from the display size with width and height swapped, minus the status bar
            // and that orientation's navigation bar.
            boolean isPortrait = (getResources().getConfiguration().orientation
                    == Configuration.ORIENTATION_PORTRAIT);

            int socialBarHeight = socialBar.getHeight();
            LOG.debug("socialBarHeight %s", socialBarHeight);

            Activity activity = (Activity) getContext();
            int displayWidth = ScreenUtil.getDisplayWidth(activity);
            int displayHeight = ScreenUtil.getDisplayHeight(activity);
            int statusBarHeight = ScreenUtil.getStatusBarHeight(getContext());
            float navBarHeightPortrait = ScreenUtil.getNavBarHeight(activity,
                    Configuration.ORIENTATION_PORTRAIT);
            float navBarHeightLandscape = ScreenUtil.getNavBarHeight(activity,
                    Configuration.ORIENTATION_LANDSCAPE);

            LOG.debug("display: width: %s , length: %s", displayWidth, displayHeight);

            LOG.debug("status bar height: %s", statusBarHeight);

            LOG.debug("nav bar height: port: %s , land: %s",
                    navBarHeightPortrait, navBarHeightLandscape);

            float portraitWidth;
            float portraitHeight;
            float landscapeWidth;
            float landscapeHeight;

            if (isPortrait) {
                portraitWidth = (float) webView.getWidth();
                portraitHeight = (float) webView.getHeight();

                // For example, in portrait with a 1080x1920 display, a 63 px status bar and a 126
                // px landscape navigation bar, landscape becomes 1920 by 1080 - 63 - 126 = 891,
                // which is 640 by 297 at density 3.
                landscapeWidth = displayHeight;
                landscapeHeight = (float) displayWidth - statusBarHeight - navBarHeightLandscape;
            } else {
                portraitWidth = displayHeight;
                portraitHeight = (float) displayWidth - statusBarHeight - navBarHeightPortrait;

                landscapeWidth = (float) webView.getWidth();
                landscapeHeight = (float) webView.getHeight();
            }

            LOG.debug("page sizes: port: %s x %s , land: %s x %s",
                portraitWidth, portraitHeight,
                landscapeWidth, landscapeHeight);

            // All four values are converted to density-independent pixels before they reach the
            // page.
            portraitWidth /= density;
            portraitHeight /= density;
            landscapeWidth /= density;
            landscapeHeight /= density;

            PageSizes pageSizes = new PageSizes(
                    new Size(portraitWidth, portraitHeight),
                    new Size(landscapeWidth, landscapeHeight));
            LOG.debug("page sizes (modified): %s", pageSizes);

            windowData.flipboardPageSizes = pageSizes;

            // The page receives 0 for portrait and 90 for landscape.
            windowData.flipboardOrientation = isPortrait ? 0 : 90;

            windowData.flipboardMagazine = true;
            windowData.flipboardCloseAction = true;
            windowData.flipboardSignalTapToClose = true;
            windowData.flipboardNeedsPageReady = true;
            windowData.flipboardBridgeEnabled = true;
            windowData.flipboardShowImageEnabled = true;
            windowData.flipboardNativeFlip = true;
            windowData.flipboardUsageEnabled = true;
            windowData.flipboardUseClickEventsInsteadOfTaps = true;
            windowData.flipboardAndroidAllowMultipleImageParams = true;
            windowData.flipboardNativeAdManagerEnabled = true;
            // In density-independent pixels; for example, a 144 px bar at density 3 sends 48.
            windowData.flipboardSocialBarHeight = socialBarHeight / density; // Padding

            // The metering footer is sent only when the helper builds one for this item.
            MeteringHelper.MeteringFooter meteringFooterData = MeteringHelper.buildMeteringFooter(getContext(), item);
            if (meteringFooterData != null) {
                windowData.flipboardMagazineData = meteringFooterData;
            }

            if (prefs.getBoolean("show_hitrects_for_ads", false)) {
                windowData.flipboardShowClickRect = true;
            }

            // For articles whose partner ID is "ft", the account's user ID is passed when an
            // account exists and the ID is non-empty. Otherwise the field stays null.
            if (item.getArticle() != null && item.getArticle().partnerID != null && item.getArticle().partnerID.equals("ft")) {
                Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService("ft");
                if (account != null) {
                    String eid = account.userService.getUserid();
                    windowData.flipboardFtEid = eid == null || eid.length() <= 0 ? null : eid;
                }
            }

            // Only the first layout of a primary page reports the article view as visible; every
            // other case sends false.
            if (isPrimaryPage() && !articleViewShown) {
                articleViewShown = true;
                windowData.articleViewIsVisible = true;
            } else {
                windowData.articleViewIsVisible = false;
            }

            // An empty entitlement state is sent as null, the same as no content service.
            String serviceSubscriptionStatus = null;
            if (item != null && item.getContentService() != null) {
                serviceSubscriptionStatus = FlipboardManager.getInstance().getCurrentUser().getEntitlementState(item.getContentService());
            }

            windowData.flipboardServiceSubscriptionStatus
                    = serviceSubscriptionStatus == null
                    || serviceSubscriptionStatus.length() <= 0 ? null : serviceSubscriptionStatus;

            String endOfArticleHTML = null;

            // Picks end-of-article HTML by the account's state with the content service. No
            // account gives the non-authenticated text, falling back to the generic resolved
            // value; an account without a subscription gives the non-subscriber text; a
            // subscription without premium gives the non-entitled text; a premium subscriber gets
            // none. Phone and tablet each have their own variants.
            if (item != null) {
                if (!StringUtil.isEmpty(item.getContentService())) {
                    User user = FlipboardManager.getInstance().getCurrentUser();
                    ConfigService originalMagazineService = FlipboardManager.getInstance().getConfigService(item.getContentService());

                    if (originalMagazineService.fromServer && originalMagazineService.isSubscriptionService) {
                        boolean phone = FlipboardManager.getInstance().isPhone();
                        Account originalMagazineAccount = user.getAccountForService(originalMagazineService.id);
                        // Subscribing is offered only on a standard device, and only if there is
                        // no account yet or the existing account is allowed to subscribe.
                        boolean canSubscribe = FlipboardManager.isStandardDevice && (originalMagazineAccount == null || originalMagazineAccount.userService.getAllowedToSubscribe());

                        if (originalMagazineAccount != null) {
                            if (originalMagazineAccount.hasSubscription()) {
                                if (!originalMagazineAccount.hasPremiumSubscription()) {
                                    if (phone) {
                                        endOfArticleHTML = originalMagazineService.stateAuthenticatedNonEntitledSmartphoneHTML(canSubscribe);
                                    } else {
                                        endOfArticleHTML = originalMagazineService.stateAuthenticatedNonEntitledTabletHTML(canSubscribe);
                                    }
                                }
                            } else {
                                if (phone) {
                                    endOfArticleHTML = originalMagazineService.stateAuthenticatedNonSubscriberSmartphoneHTML(canSubscribe);
                                } else {
                                    endOfArticleHTML = originalMagazineService.stateAuthenticatedNonSubscriberTabletHTML(canSubscribe);
                                }
                            }
                        } else {
                            if (phone) {
                                endOfArticleHTML = originalMagazineService.stateNonAuthenticatedSmartphoneHTML(canSubscribe);
                            } else {
                                endOfArticleHTML = originalMagazineService.stateNonAuthenticatedTabletHTML(canSubscribe);
                            }

                            if (endOfArticleHTML == null) {
                                endOfArticleHTML = FlipboardManager.getInstance().resolveApiValue(originalMagazineService.stateNonAuthenticatedHTML);
                            }
                        }
                    }
                } else if (!StringUtil.isEmpty(item.getEndOfArticleHTML())) {
                    endOfArticleHTML = item.getEndOfArticleHTML();
                }
            }

            if (endOfArticleHTML != null && endOfArticleHTML.length() > 0) {
                windowData.flipboardEndOfArticleHTML = endOfArticleHTML;
            }

            windowData.flipboardAudio = true;

            // Audio state is sent only when a loaded player has a current track, so the page can
            // show matching controls.
            if (audioPlayer != null && audioPlayer.isLoaded() && audioPlayer.getCurrentTrack() != null) {
                windowData.flipboardAudioUrl = audioPlayer.getCurrentTrack().streamUrl;

                int playerState = 1; //stopped
                if (audioPlayer.isPlaying()) {
                    playerState = 3; //playing
                } else if (audioPlayer.isPaused()) {
                    playerState = 2; //paused
                }
                windowData.flipboardAudioState = playerState;

                // The position is sent in whole seconds and only while playing. For example, 83500
                // ms gives 83; paused or stopped tracks send 0.
                int position = 0;
                if (audioPlayer.isPlaying()) {
                    position = audioPlayer.getPosition() / 1000;
                }
                windowData.flipboardAudioTime = position;
            }

            // Clearing the URL keeps later layouts from reloading the page or rebuilding
            // WindowData.
            pendingUrl = null;
        }
    }

    /**
     * Ad page views that implement this are told in setCurrentPage whether they are the page now
     * shown.
     */
    public interface CurrentPageAware {
        void setIsCurrentPage(boolean isCurrentPage);
    }

    /**
     * Listener interface for callbacks happening as a result of communication between
     * the web page and the Activity.
     */
    public interface FlipmagCallbacks {
        void incrementPageCount();

        /**
         * Get the scroll height of the HTML content.
         */
        void getScrollHeight(Callback<Integer> callback);

        /**
         * Get the scroll width of the HTML content.
         */
        void getScrollWidth(Callback<Integer> callback);

        void getHtml(Callback<String> callback);

        /**
         * Tells the web page which page is now shown.
         */
        void didFlipToPageAtIndex(int pageIndex);

        void audioPlaybackDidStart(String url);

        void audioPlaybackDidPause(String url);

        void audioPlaybackDidFinish(String url);

        void audioPlaybackDidFinish();

        void audioBufferingDidStart(String url);
    }

    /**
     * Asks the page for its scroll size and stores it in device pixels, rounded up. For example, a
     * scrollWidth of 1230 at density 2 gives 2460. Both answers arrive asynchronously, so
     * getPageCount uses whatever values have arrived so far.
     */
    void updateContentSize() {
        bridge.getScrollHeight(new Callback() {
            @Override
            public void onResult(Object result) {
                Integer scrollHeight = (Integer) result;
                LOG.debug("flbridge contentheight %s", scrollHeight);
                setContentHeight((int) Math.ceil(scrollHeight.intValue() * density));
            }
        });
        bridge.getScrollWidth(new Callback() {
            @Override
            public void onResult(Object result) {
                Integer scrollWidth = (Integer) result;
                LOG.debug("flbridge contentWidth %s", scrollWidth);
                setContentWidth((int) Math.ceil(scrollWidth.intValue() * density));
            }
        });
    }

    /**
     * Opens the image in a new detail activity through the "detail_image_url" extra, with a fade
     * transition.
     */
    void showDetailImage(String imageUrl) {
        FlipboardActivity activity = (FlipboardActivity) getContext();
        Intent intent = Navigator.createDetailIntent(activity, null, item.getSectionID(), false, false, "detail");

        intent.putExtra("detail_image_url", imageUrl);
        getContext().startActivity(intent);
        activity.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
    }

    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
    }

    /**
     * Stops audio events from reaching this view's bridge and pauses the WebView when the view
     * leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (audioPlayer != null && audioListener != null) {
            audioPlayer.removeObserver(audioListener);
        }
        if (webView != null) {
            webView.onPause();
        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Counts web pages plus ad pages. Tablets page horizontally and phones vertically.
     */
    @Override
    public int getPageCount() {
        // For example, a contentWidth of 4800 with a pageWidth of 1200 gives 4, and two ads make
        // 6. If both sizes are still 0, 0/0 is NaN, which rounds to 0, leaving only the ad pages.
        return Math.round(FlipboardManager.getInstance().isTablet() ? contentWidth / pageWidth : contentHeight / pageHeight) + adPages.size();
    }

    /**
     * Returns the number of ad pages that have existed before a given page index.
     * This allows us to convert between Flipmag page indexes (including ad pages) and FlipPageViewController
     * page indexes (which disregard Ad pages).
     */
    private int countPagesBefore(int index) {
        // Counts ad keys strictly below the index. With ads at 3 and 7, index 8 gives 2, so flip
        // page 8 is web page 6.
        int nAdsBefore = 0;
        int nAdPages = adPages.size();
        for (int i = 0; i < nAdPages; i++) {
            if (adPages.keyAt(i) < index) {
                nAdsBefore++;
            }
        }
        return nAdsBefore;
    }

    /**
     * Draws one flip page onto the canvas. An ad index draws its ad view. Any other index is
     * shifted to its web page number and the WebView is drawn with an offset to show that page.
     */
    @Override
    public void drawPage(Canvas canvas, int index) {
        View adPage = adPages.get(index);
        if (adPage != null) {
            adPage.draw(canvas);
        } else {
            canvas.save();
            index -= countPagesBefore(index);

            // On a tablet the canvas shifts left by whole page widths. On a phone the social bar
            // is drawn on top, the canvas is clipped to one page height below it, and it shifts up
            // by index * pageHeight, for example -3400 for web page 2 at a page height of 1700.
            if (FlipboardManager.getInstance().isTablet()) {
                canvas.translate(-pageWidth * index, 0);
            } else {
                socialBar.draw(canvas);
                canvas.clipRect(0, socialBar.getHeight(), canvas.getWidth(), socialBar.getHeight() + pageHeight);
                canvas.translate(0, -pageHeight * index);
            }
            webView.draw(canvas);
            canvas.restore();

            // The tablet social bar and close button are drawn over the bottom of the page unless
            // that page's style is "hidden". Styles are looked up by web page index.
            if (FlipboardManager.getInstance().isTablet()) {
                if (!socialBarStyles.containsKey(index) || !socialBarStyles.get(index).equals("hidden")) {
                    if (socialBar != null) {
                        boolean show = index > 0; // Show social bar starting from page two

                        canvas.save();
                        canvas.translate(0, canvas.getHeight() - socialBar.getHeight());
                        SocialBarTablet sBar = ((SocialBarTablet) socialBar);
                        // The bar's toolbar flag is switched only for this draw (off on the cover
                        // page) and then restored, so the live bar keeps its state.
                        boolean curState = sBar.toolbarVisible;
                        sBar.toolbarVisible = show;
                        sBar.draw(canvas);
                        sBar.toolbarVisible = curState;
                        canvas.restore();
                    }

                    if (closeButton != null) {
                        closeButton.draw(canvas);
                    }
                }
            }
        }
    }

    /**
     * Must run on the UI thread. An ad already at the index is removed from the children and the
     * map before the new view is added.
     */
    public void addAdPage(int index, View adPage) {
        FlipboardUtils.checkUiThread("FlipmagDetailView:addAdPage");
        if (adPages.get(index) != null) {
            removeView(adPages.get(index));
            adPages.remove(index);
        }

        // Ads are appended after the WebView, which is child 0. setCurrentPage shows child 1 plus
        // the number of ads before the index, which matches when ads are added in increasing index
        // order.
        addView(adPage);
        adPages.put(index, adPage);
    }

    @Override
    public void setNextViewIndex(int index) {
        nextViewIndex = index;
    }

    public int getNextViewIndex() {
        return nextViewIndex;
    }

    /**
     * If the indicator is visible, it fades out on a primary page and is set to GONE after the
     * animation's duration, or at once on other pages. Touch is unlocked either way, even when no
     * indicator is visible.
     */
    void hideLoadingIndicator() {
        final View view = FlipboardManager.getInstance().isTablet() ? loadingIndicator : loadingSpinner;
        if (view != null && view.getVisibility() == VISIBLE) {
            manager.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int delay = 0;
                    if (isPrimaryPage()) {
                        Animation anim = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                        view.startAnimation(anim);
                        delay = (int) anim.getDuration();
                    }
                    manager.postDelayed(delay, new Runnable() {
                        @Override
                        public void run() {
                            view.setVisibility(GONE);
                        }
                    });
                }
            });
        }
        touchLocked = false;
    }

    /**
     * Marks which ad view is current and then shows either that ad or the WebView. For a web page,
     * it tells the page its index, scrolls the WebView on tablets and applies that page's social
     * bar style. For example, index 5 with one ad at 2 becomes web page 4, scrolled to 4 *
     * pageWidth.
     */
    @Override
    public void setCurrentPage(int index) {
        currentPage = index;
        final View currentlyVisibleAdPage = adPages.get(index);
        for (int i = 0, count = adPages.size(); i < count; i++) {
            final View adPage = adPages.valueAt(i);
            final boolean isCurrentPage = adPage == currentlyVisibleAdPage;
            // Every ad view that implements CurrentPageAware is updated, so the one that was
            // current before learns it is no longer shown.
            if (adPage instanceof CurrentPageAware) {
                ((CurrentPageAware) adPage).setIsCurrentPage(isCurrentPage);
            }
        }

        int adPagesBefore = countPagesBefore(index);
        index -= adPagesBefore; // Convert between Flipmag and FlipPageViewController page indexes

        if (currentlyVisibleAdPage != null) {
            setDisplayedChild(1 + adPagesBefore);
        } else {
            setDisplayedChild(0);
            bridge.didFlipToPageAtIndex(index);
            if (FlipboardManager.getInstance().isTablet()) {
                webView.scrollTo((int)(index * pageWidth), 0);
            }

            if (FlipboardManager.getInstance().isTablet()) {
                SocialBarTablet newSocialBar = (SocialBarTablet) socialBar;
                if (socialBarStyles.containsKey(index) && socialBarStyles.get(index).equals("hidden")) {
                    ScreenUtil.setViewVisibility(newSocialBar, View.GONE);
                    ScreenUtil.setViewVisibility(closeButton, View.GONE);
                } else {
                    ScreenUtil.setViewVisibility(newSocialBar, View.VISIBLE);
                    ScreenUtil.setViewVisibility(closeButton, View.VISIBLE);
                    if (index == 0) {
                        // No toolbar on the flipmag cover
                        newSocialBar.setToolbarVisible(false);
                    } else {
                        newSocialBar.setToolbarVisible(true);
                    }
                }
            }
        }
    }

    @Override
    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public FeedItem getItem() {
        return item;
    }

    /**
     * Outside a FlipPage the view counts as primary. Inside one, it follows that page's primary
     * flag, which controls the loading animations and the article-visible flag.
     */
    public boolean isPrimaryPage() {
        ViewParent parent = getParent();
        if (parent instanceof FlipPage) {
            return ((FlipPage) parent).primary;
        }
        return true;
    }

    static class FLBridge {
        private WindowData windowData;

        FLBridge(WindowData windowData) {
            this.windowData = windowData;
        }

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void log(String message) {
            LOG.debug("androidjs.log %s", message);
        }

        /**
         * Serializes the shared WindowData to JSON at the moment of the call, so the page sees the
         * values onLayout has set by then.
         */
        @JavascriptInterface
        public String getFlipmagVariables() {
            return JsonHelper.toJson(windowData);
        }

    }
}
