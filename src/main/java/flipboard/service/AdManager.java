/*
 * Schedules ads into a paged feed for one section. It fetches one ad at a time from the ad network
 * and holds a non-native ad as a pending placement until enough content pages have been shown. It
 * then gives that ad a page index and records it in a sorted page map. Nothing runs until reinit
 * turns ads on and builds the page map. After that, callers report each landing through
 * onPageLanded and ask nextAdToPlace while building pages; landing on or passing the last ad
 * starts the next request. The pending ad, in-flight request and page counters are shared with the
 * network callback, so they change under the instance lock. Static helpers report impressions,
 * clicks and dwell metrics, and route ad click URLs.
 */
package flipboard.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityManager;

import flipboard.activities.FlipboardActivity;
import flipboard.app.R;
import flipboard.gui.dialog.AlertDialogFragment;
import flipboard.gui.dialog.DialogListenerAdapter;
import flipboard.gui.section.Group;
import flipboard.model.Ad;
import flipboard.model.FeedItem;
import flipboard.model.FlintObject;
import flipboard.model.Vast;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.rx.EmptyObserver;
import flipboard.toolbox.rx.EventSubject;
import flipboard.usage.UsageTracker;
import flipboard.util.CrashReporter;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;
import flipboard.util.ListUtil;
import flipboard.util.Navigator;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

public class AdManager {
    public static final FlipLog log = FlipLog.getLogger("admanager");
    /**
     * Receives an ad when a click is tracked, or when a metric is logged with notify set and a
     * non-empty impression id.
     */
    public static final EventSubject<Ad> adStore = new EventSubject<>();
    /**
     * Read once, on the first reinit of any manager, and then cached for the life of the process.
     * Later accessibility changes are not seen by new managers.
     */
    private static Boolean touchExplorationEnabled;

    private final String sectionId;

    /**
     * Each key is sent to the ad network as the event value of an impression report or of the
     * impression data attached to an ad query.
     */
    public enum AdEvent {
        IMPRESSION("impression"),
        SKIPPED("skipped"),
        UNPLACED("unplaced");

        public final String key;

        AdEvent(String key) {
            this.key = key;
        }
    }

    /**
     * Supplies the size used to choose a display asset. If the reported width or height is zero,
     * the response handler substitutes the device screen size.
     */
    public interface ScreenSizeProvider {
        Point getScreenSize();
    }

    /**
     * Placed ads, keyed by twice their page index (one less for ads without an asset).
     */
    static final class AdPageMap {
        /**
         * Keys double the page index so that a range query between two pages excludes both end
         * pages. An ad with an asset placed on page 3 gets key 6; an ad without an asset on page 3
         * gets key 5.
         */
        TreeMap<Integer, AdPlacement> pages = new TreeMap<>();
    }

    /**
     * A native ad that was handed to the callback but has not been landed on yet. While it is set,
     * no new request is issued, and any further native ad is reported as unplaced.
     */
    public Ad unseenAd;
    /**
     * The ad most recently placed or delivered as native. onPageLanded compares its page with the
     * landed page to detect that the user passed it.
     */
    volatile Ad lastAd;
    /**
     * The in-flight ad query. While it is non-null, requestAd refuses to start another. It is
     * cleared when the query terminates or when an unplaced ad is discarded.
     */
    volatile rx.Subscription adRequest;
    volatile AdPlacement pendingAd; // fetched ad that has not been placed yet

    private ScreenSizeProvider screenSizeProvider;
    private kotlin.jvm.functions.Function1<Ad, Object> adCallback;

    /**
     * Compared with the pending ad's min_pages_before_shown to decide when it may be placed.
     */
    public volatile int pagesShownSinceLastAd;
    private volatile int itemsShownSinceLastAd;
    /**
     * The furthest page counted so far. Only landings beyond it increase the counters; it is -1
     * after reinit.
     */
    private volatile int lastPageIndexShown;

    /**
     * The page the user is on, -1 after reinit. It is the other end of the range used to find
     * skipped ads.
     */
    private volatile int currentPageIndex;
    private AdPageMap adPages;
    private final FeedItem feedItem;

    /**
     * False until reinit runs. Every public entry point that places or discards ads returns early
     * while it is false.
     */
    private boolean adsEnabled;

    private AdManager(String sectionId, FeedItem feedItem, ScreenSizeProvider screenSizeProvider, kotlin.jvm.functions.Function1<Ad, Object> adCallback) {
        this.sectionId = sectionId;
        this.feedItem = feedItem;
        this.screenSizeProvider = screenSizeProvider;
        this.adCallback = adCallback;
    }

    /**
     * Without a feed item, requests carry no partner ID and no subscription state.
     */
    public static AdManager create(String sectionId, ScreenSizeProvider sizeProvider, kotlin.jvm.functions.Function1<Ad, Object> adCallback) {
        return new AdManager(sectionId, null, sizeProvider, adCallback);
    }

    public static AdManager createForItem(String sectionId, FeedItem feedItem, ScreenSizeProvider screenSizeProvider, kotlin.jvm.functions.Function1<Ad, Object> adCallback) {
        return new AdManager(sectionId, feedItem, screenSizeProvider, adCallback);
    }

    /**
     * Resets all placement state for a fresh start at pageIndex, using pagesShown as the starting
     * count, then asks for the first ad if ads are on.
     */
    public final void reinit(int pageIndex, int pagesShown, List<String> clickThroughUrls) {
        // Runs before adsEnabled is recomputed, so it uses the previous setting. On the first call
        // adsEnabled is still false, and nothing is discarded.
        discardUnplacedAd(-1, false);
        log.debug("Reinit ad manager");
        pendingAd = null;
        unseenAd = null;
        pagesShownSinceLastAd = pagesShown;
        itemsShownSinceLastAd = 0;
        lastPageIndexShown = -1;
        lastAd = null;
        adRequest = null;
        currentPageIndex = -1;
        adPages = new AdPageMap();
        // The user preference defaults to on; touch exploration can still turn it off below.
        adsEnabled = FlipboardManager.getInstance().getPreferences().getBoolean("enable_ads", true);
        if (touchExplorationEnabled == null) {
            touchExplorationEnabled = ((AccessibilityManager) FlipboardManager.getInstance().appContext.getSystemService(Context.ACCESSIBILITY_SERVICE)).isTouchExplorationEnabled();
        }
        // Ads stay off while touch exploration is enabled
        adsEnabled = !touchExplorationEnabled && adsEnabled;
        if (adsEnabled) {
            // The discard flag is true only on this initial query, and no impression data is
            // attached to it.
            requestAd(true, pageIndex, null, pagesShown, null, null, clickThroughUrls);
        }
    }

    /**
     * Gets the number of pages shown since the last ad was placed.
     */
    public final int getPagesShown() {
        return pagesShownSinceLastAd;
    }

    public final int getItemsShown() {
        return itemsShownSinceLastAd;
    }

    /**
     * asset is null when no display asset was chosen. Such placements use the odd key just below
     * their page's even key in the page map.
     */
    public static final class AdPlacement {
        public final Ad ad;
        public Ad.Asset asset;

        public AdPlacement(Ad ad, Ad.Asset asset) {
            this.ad = ad;
            this.asset = asset;
        }
    }

    /**
     * Let the manager know that the user has landed on a page.
     * This is used to track seen ads, and to determine when a new ad should be requested.
     *
     * @param pageIndex The index of the page that was landed on.
     * @param ad If not null, an ad that for which the landed on page serves as impression.
     */
    public final void onPageLanded(int pageIndex, Ad ad, int numberOfItemsOnNewPage, List<String> clickThroughUrls) {
        // Ads off means no skipped, impression or counter tracking at all.
        if (!adsEnabled) {
            return;
        }

        // Log all the pages inbetween that were implicitly skipped.
        NavigableMap<Integer, AdPlacement> skippedPages = null;
        if (pageIndex > currentPageIndex) {
            // Moving from page 2 to page 5 selects keys 5 to 9, so an ad placed on page 3 (key 6)
            // is reported as skipped. An ad on page 5 with an asset (key 10) is not.
            skippedPages = adPages.pages.subMap(currentPageIndex * 2, false, pageIndex * 2, false);
            log.debug("forward adPages %s => %s(current, %s): %s", currentPageIndex, pageIndex, false, skippedPages.keySet());
        } else {
            skippedPages = adPages.pages.subMap(pageIndex * 2, false, currentPageIndex * 2, false);
            log.debug("backward adPages %s(current,%s) <= %s: %s", pageIndex, false, currentPageIndex, skippedPages.keySet());
        }
        // SKIPPED never sends third-party tracking URLs, because trackImpression sends them only
        // for IMPRESSION.
        for (AdPlacement skipped : skippedPages.values()) {
            trackImpression(skipped.ad.getImpressionValue(), AdEvent.SKIPPED, skipped.ad.impression_tracking_urls);
        }

        boolean shouldRequestAd = false;
        String impressionId = null;
        AdEvent impressionEvent = null;
        List<String> trackingUrls = null;
        int pagesShown = -1;
        // The counters and the pending, request and unseen checks must agree with the network
        // callback, which sets pendingAd, lastAd and unseenAd under the same lock.
        synchronized (this) {
            currentPageIndex = pageIndex;
            if (ad != null) {
                // An ad has just been seen
                impressionId = ad.getImpressionValue();
                impressionEvent = AdEvent.IMPRESSION;
                trackingUrls = ad.impression_tracking_urls;

                if (ad == unseenAd) {
                    unseenAd = null;
                    log.debug("landed on ad, making it no longer unseen: %s", ad);
                }
                if (ad.dfpAd != null) {
                    // The DFP impression is recorded on the UI thread.
                    FlipboardManager.getInstance().runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            ad.dfpAd.recordImpression();
                        }
                    });
                }
                // The next ad is requested only when nothing is pending, in flight or unseen, and
                // an ad was placed before. The counters restart because this ad is now the last
                // one seen.
                if (pendingAd == null && adRequest == null && lastAd != null && unseenAd == null) {
                    log.info("last ad with query %s, lastAdPageIndex=%s", pageIndex, lastAd.getPage());
                    shouldRequestAd = true;
                    pagesShownSinceLastAd = 0;
                    itemsShownSinceLastAd = 0;
                    lastPageIndexShown = pageIndex;
                }
            } else {
                // ad was null: it was a content page
                if (lastPageIndexShown < 0 || pageIndex > lastPageIndexShown) {
                    pagesShownSinceLastAd++;
                    itemsShownSinceLastAd += numberOfItemsOnNewPage;
                    lastPageIndexShown = pageIndex;
                }
                // The user paged past the last ad without landing on it. Counting restarts with
                // this page as the first one. pagesShown 0 makes the query send no pages-shown
                // value.
                if (pendingAd == null && adRequest == null && lastAd != null && pageIndex >= lastAd.getPage() && unseenAd == null) {
                    log.info("issuing new query because we skipped past last ad %s", pageIndex);
                    pagesShown = 0;
                    shouldRequestAd = true;
                    pagesShownSinceLastAd = 1;
                    itemsShownSinceLastAd = numberOfItemsOnNewPage;
                    lastPageIndexShown = pageIndex;
                }
            }
        }
        log.info("landed on page page=%s landedOnAd=%s pagesShown=%s lastPageIndexShown=%s itemsShownSinceLastAd=%s unseenNativeAd=%s", pageIndex, ad != null, pagesShownSinceLastAd, lastPageIndexShown, itemsShownSinceLastAd, unseenAd);
        Vast vast = null;
        if (ad != null && ad.item != null) {
            vast = ad.item.getVAST();
        }

        // A new request carries this ad's impression with it, so no separate impression call is
        // made. For a video ad the impression id and tracking URLs are left off, though the event
        // is still sent.
        if (shouldRequestAd) {
            if (pagesShown < 0) {
                pagesShown = pagesShownSinceLastAd;
            }
            if (vast == null) {
                requestAd(false, pageIndex, impressionId, pagesShown, impressionEvent, trackingUrls, clickThroughUrls);
            } else {
                requestAd(false, pageIndex, null, pagesShown, impressionEvent, null, clickThroughUrls);
            }
        } else if (ad != null && vast == null) {
            // Immediately log impression for non video ads
            trackImpression(impressionId, impressionEvent, ad.impression_tracking_urls);
        }
    }

    /**
     * The network query runs on the io scheduler. If a query is already in flight, a non-fatal
     * error is reported and nothing else happens, so the caller's impression data is dropped.
     */
    private synchronized void requestAd(boolean discardCheckedInAd, int pageIndex, String impressionId, final int pagesShown, AdEvent event, List<String> trackingUrls, List<String> clickThroughUrls) {
        if (adRequest != null) {
            final RuntimeException noSyncException = new RuntimeException("Tried to get an ad when there was already a request in progress");
            noSyncException.printStackTrace();
            CrashReporter.reportNonFatal(noSyncException, null);
        } else {
            String partnerId = feedItem != null ? feedItem.getPartnerID() : null;
            // partnerId gets the partner ID, and subscriptionStatus gets the subscription state.
            // Both are null when the manager has no feed item.
            String subscriptionStatus = feedItem != null ? FlipboardManager.getInstance().getCurrentUser().getEntitlementState(feedItem.getService()) : null;

            ConnectivityManager connectivityManager = (ConnectivityManager) FlipboardManager.getInstance().appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            // The active network is classified as wifi, mobile, or none when it is absent or
            // disconnected.
            boolean isWiFi = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
            boolean isMobile = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE;
            String connectivity = isWiFi ? "wifi" : isMobile ? "mobile" : "none";
            // A subtype is sent only for mobile connections; otherwise it is 0.
            int networkSubtype = isMobile ? activeNetwork.getSubtype() : 0;

            Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
            String rootTopic = (section != null) ? section.getMeta().getRootTopic() : null;
            // Timestamp and impression id are sent only when there is impression data. The event
            // key is sent only when an event was given.
            boolean hasImpressionData = impressionId != null || event != null;

            // Debug overrides from preferences are passed through, or null when unset.
            String adOverride = FlipboardManager.getInstance().getPreferences().getString("ad_override", null);
            String orderOverride = FlipboardManager.getInstance().getPreferences().getString("order_override", null);

            // Validate the response, pick an ad from it and clear adRequest afterwards
            adRequest = AdNetwork.adQuery(
                    sectionId, partnerId, clickThroughUrls, pageIndex,
                    adOverride, orderOverride,
                    hasImpressionData ? impressionId : null,
                    hasImpressionData && event != null ? event.key : null,
                    hasImpressionData ? System.currentTimeMillis() : null,
                    (pagesShown > 0) ? pagesShown : null,
                    subscriptionStatus,
                    connectivity,
                    networkSubtype,
                    rootTopic,
                    FlipboardManager.getInstance().getPreferences().getBoolean("disable_ad_frequency_cap", false) ? Boolean.TRUE : null,
                    discardCheckedInAd ? true : null
            ).subscribeOn(rx.schedulers.Schedulers.io()).doOnNext(new rx.functions.Action1() {
                @Override
                public final void call(Object result) {
                    FlintObject response = (FlintObject) result;
                    // An empty or missing ad list throws, which goes to onError. onError only
                    // logs, and doOnTerminate still clears adRequest.
                    if (response.ads == null || response.ads.isEmpty()) {
                        throw new RuntimeException("No ad key in result object:");
                    }
                }
            }).map(new rx.functions.Func1() {
                @Override
                public final Object call(Object flintObject) {
                    FlintObject response = (FlintObject) flintObject;
                    Ad firstAd = response.ads.get(0);
                    if (firstAd.isNative()) {
                        // A native ad with no item minimum takes its page minimum. These fixups
                        // apply only to the first ad in the response.
                        if (firstAd.min_items_before_shown == 0) {
                            firstAd.min_items_before_shown = firstAd.min_pages_before_shown;
                        }
                        FeedItem item = firstAd.item;
                        if (item != null) {
                            // An empty excerpt is filled from the subtitle, which is then cleared
                            // so the same text is not shown twice.
                            if (StringUtil.isEmpty(item.getExcerptText())) {
                                item.setExcerptText(item.getSubtitle());
                                item.setSubtitle(null);
                            }

                            item.getStrippedExcerptText();
                        }
                    }

                    return ListUtil.pickItem(response.ads);
                }

            }).doOnTerminate(new rx.functions.Action0() {
                @Override
                public final void call() {
                    // Runs on both completion and error, so the next requestAd can start.
                    adRequest = null;
                }
            }).subscribe(new EmptyObserver<Ad>() {
                @Override
                public final void onNext(final Ad ad) {
                    boolean placed;
                    Ad.Asset assetForPreFetch = null;
                    synchronized (AdManager.this) {
                        // A response is accepted only while no placement is pending. Otherwise the
                        // ad is reported as unplaced below.
                        if (ad != null && pendingAd == null) {
                            ad.setTime(System.currentTimeMillis());
                            // Only non-native ads become pendingAd. Native ads skip the page
                            // counting and go straight to the callback.
                            if (!ad.isNative()) {
                                Point screenSize = screenSizeProvider.getScreenSize();
                                if (screenSize.x == 0 || screenSize.y == 0) {
                                    screenSize.set(ScreenUtil.getScreenWidth(), ScreenUtil.getScreenHeight());
                                }

                                Ad.Asset assetForDisplay = ad.getBestAssetToDisplay(screenSize.x, screenSize.y, false);
                                AdPlacement placement = new AdPlacement(ad, assetForDisplay);
                                pendingAd = placement;

                                assetForPreFetch = placement.asset;
                            }
                            placed = true;
                        } else {
                            placed = false;
                        }
                    }
                    if (placed) {
                        // Spread the news
                        if (ad.isNative()) {
                            // Only one native ad can wait unseen at a time.
                            if (unseenAd == null) {
                                lastAd = ad;
                                unseenAd = ad;
                                adCallback.invoke(ad);
                            } else {
                                // There is already an unseen ad sitting here, forget this one.
                                trackImpression(ad.getImpressionValue(), AdEvent.UNPLACED, ad.impression_tracking_urls);
                            }
                        } else {
                            adCallback.invoke(ad);
                        }
                    } else if (ad != null) {
                        trackImpression(ad.getImpressionValue(), AdEvent.UNPLACED, ad.impression_tracking_urls);
                    }

                    // Preload the ad image
                    if (assetForPreFetch != null) {
                        // The chosen asset's image is preloaded outside the lock, so it is ready
                        // when the page is built.
                        ImageManager.createBuilder(FlipboardManager.getInstance().appContext)
                                .load(assetForPreFetch.url)
                                .preload();
                    }
                }

                @Override
                public final void onError(Throwable e) {
                    log.error("QUERY FAIL %s", e.getMessage());
                }
            });
            // Third-party tracking URLs for the impression carried by this query are handled once
            // the query has started, and only for IMPRESSION.
            if (event == AdEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
                sendTrackingUrls(trackingUrls);
            }
        }
    }

    public static void trackImpression(String impressionId, AdManager.AdEvent event, List<String> trackingUrls) {
        // The event key is null when no event is given.
        AdNetwork.adImpression(impressionId, event != null ? event.key : null, System.currentTimeMillis())
                .subscribeOn(rx.schedulers.Schedulers.io())
                .subscribe(new ImpressionErrorSubscriber());
        // Only IMPRESSION passes tracking URLs on; SKIPPED and UNPLACED never do.
        if (event == AdEvent.IMPRESSION && trackingUrls != null && !trackingUrls.isEmpty()) {
            sendTrackingUrls(trackingUrls);
        }
    }

    /**
     * Logs an ad view metric.
     */
    public static void trackAdView(String impressionId, Ad ad, boolean notifyUser) {
        trackAdViewWithFlag(impressionId, ad, notifyUser, null);
    }

    public static void trackAdViewWithFlag(String impressionId, Ad ad, boolean notifyUser, Boolean visible) {
        // A view is logged as an impression metric with zero dwell time. visible is sent as 1, 0
        // or nothing.
        logMetric(impressionId, System.currentTimeMillis(), 0, null, ad, notifyUser, null, visible);
    }

    /**
     * track an ad metric for dwell time.
     */
    public static void trackAdMetric(String impressionId, long dwellTime, Ad ad) {
        logMetric(impressionId, System.currentTimeMillis(), dwellTime, null, ad, false, null, null);
    }

    /**
     * An empty impression id skips everything, including the adStore notification.
     */
    private static void logMetric(String impressionId, long impressionTime, long dwellTime, Integer numberOfSessions, Ad ad, boolean notify, Integer endPageIndex, Boolean visible) {
        if (!TextUtils.isEmpty(impressionId)) {
            log.info("logging ad metric: " + impressionId);
            AdNetwork.adMetric(impressionId, dwellTime, impressionTime, numberOfSessions, endPageIndex, visible != null ? (visible ? 1 : 0) : null)
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new EmptyObserver<FlintObject>() {

                        @Override
                        public final void onError(Throwable e) {
                            log.error("IMPRESSION FAIL %s", e.getMessage());
                        }
                    });
            if (notify && ad != null) {
                adStore.emit(ad);
            }
        }
    }

    /**
     * Track an ad metric for sessions
     */
    public static void trackAdMetricWithCount(String impressionId, long dwellTime, Integer numberOfSessions, Integer endPageIndex) {
        logMetric(impressionId, System.currentTimeMillis(), dwellTime, numberOfSessions, null, false, endPageIndex, null);
    }

    /**
     * Builds a DirectUrlRequest for each non-empty link, with A/B tests skipped.
     */
    private static void sendTrackingUrls(List<String> trackingLinks) {
        for (String link : trackingLinks) {
            if (!TextUtils.isEmpty(link)) {
                FlapService flapService = FlipboardManager.getInstance().flapClientCore;
                User user = FlipboardManager.getInstance().getCurrentUser();
                FlapService.DirectUrlRequest directUrlRequest = flapService.new DirectUrlRequest(user);
                directUrlRequest.skipAbTests = true;
                directUrlRequest.setUrl(link);
            }
        }
    }

    public static void trackAdClick(String impressionId, List<String> trackingLinks, Ad ad) {
        // The click is reported to the ad network only with an impression id. Tracking links and
        // the adStore notification are handled either way.
        if (!TextUtils.isEmpty(impressionId)) {
            log.info("logging ad click: " + impressionId);
            AdNetwork.adClick(impressionId, System.currentTimeMillis())
                    .subscribeOn(rx.schedulers.Schedulers.io())
                    .subscribe(new EmptyObserver<FlintObject>() {

                        @Override
                        public final void onError(Throwable e) {
                            log.warn("ad click request failed with error: %s", e.getMessage());
                        }
                    });
        }
        if (trackingLinks != null && !trackingLinks.isEmpty()) {
            sendTrackingUrls(trackingLinks);
        }
        if (ad != null) {
            AdManager.adStore.emit(ad);
        }
    }

    /**
     * Given a URL (or some sort), try to launch it.
     */
    public static void handleAdClickUrl(final FlipboardActivity activity, Section fromSection, final Ad ad, String url) {
        // Missing link, ignore for now.
        if (url == null) return;

        // If this ad is a deep link, or if it's a play store link, try to handle normally
        if (ad.deeplink_clicks || url.startsWith("market:")) {
            // Deep-link ads and Play Store links go to the system, to be opened by whatever app
            // handles the URL.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }

        // If it is just a normal link, open it in the detail view.
        if (!url.startsWith("flipboard:")) {
            // Any non-flipboard URL opens in the in-app ad view.
            Navigator.openAd(activity, url, ad, fromSection);
            return;
        }

        // flipboard: links are handled by their host
        Uri adUri = Uri.parse(url);
        String pathSegment = adUri.getLastPathSegment();
        // For showSection, the last path segment is the section id; without one the click does
        // nothing.
        if ("showSection".equalsIgnoreCase(adUri.getHost())) {
            if (!TextUtils.isEmpty(pathSegment)) {
                String sectionTitle = adUri.getQueryParameter("title");
                String imageURL = adUri.getQueryParameter("imageURL");
                String referrer = adUri.getQueryParameter("referrer");
                if (TextUtils.isEmpty(referrer)) {
                    referrer = "advertisement";
                }
                Section section = FlipboardManager.getInstance().getCurrentUser().findSection(pathSegment);
                // A section the user doesn't have is created from the query parameters and added
                // to the user before it is opened.
                if (section == null) {
                    section = new Section(pathSegment, null, sectionTitle, "flipboard", imageURL, false);
                    FlipboardManager.getInstance().getCurrentUser().addSection(section);
                }
                // The ad id, ad type and the originating section's remote id are stored on the
                // opened section. fromSection must be non-null on this path.
                section.sortOrder = ad.ad_id;
                section.subtitle = UsageTracker.getAdType(ad);
                section.description = fromSection.tocSection.getRemoteid();
                activity.startActivity(Navigator.createSectionIntent(activity, section.tocSection.getRemoteid(), referrer));
            }
        } else if ("addsection".equalsIgnoreCase(adUri.getHost())) {
            // For addsection, the section is added only after the user confirms the dialog.
            if (!TextUtils.isEmpty(pathSegment)) {
                String sectionTitle = adUri.getQueryParameter("title");

                AlertDialogFragment dialog = new AlertDialogFragment();
                dialog.title = activity.getString(R.string.add_section_title);
                dialog.message = Formatter.format(activity.getString(R.string.add_section_msg_format), sectionTitle);
                dialog.setPositiveText(R.string.add_button);
                dialog.setNeutralText(R.string.cancel_button);
                dialog.listener = new DialogListenerAdapter() {
                    @Override
                    public final void onPositive(android.support.v4.app.DialogFragment fragment) {
                        FlipboardUrlHandler.addSection(activity, adUri);
                    }
                };
                dialog.showIfAttached(activity, "ad_follow_section");
            }
        } else if (!FlipboardUrlHandler.handleUrl(activity, adUri, "advertisement", null)) {
            // Not handled as a flipboard: link, open it as an ad
            Navigator.openAd(activity, url, ad, fromSection);
        }
    }

    /**
     * Whether the pending ad has expired or enough pages were shown to place it.
     */
    public final boolean shouldPlaceAd() {
        // An expired ad also counts as ready, so that nextAdToPlace can discard it and fetch
        // another. With min_pages_before_shown 3, the pending ad is ready once
        // pagesShownSinceLastAd reaches 3.
        boolean ready = false;
        if (adsEnabled) {
            AdPlacement placement = pendingAd;
            if (placement != null) {
                long currentTimeMillis = System.currentTimeMillis();
                if (placement.ad.isExpired(currentTimeMillis) || pagesShownSinceLastAd >= placement.ad.min_pages_before_shown) {
                    ready = true;
                }
            }
        }
        return ready;
    }

    /**
     * Returns the placement to insert after pageIndex and records it in the page map, or null when
     * no ad should go there yet.
     */
    public final AdPlacement nextAdToPlace(int pageIndex, Group group, List<String> clickThroughUrls) {
        if (!adsEnabled) {
            return null;
        }
        log.debug("next ad %s, currentPageIndex=%s", pendingAd != null, pageIndex);
        if (shouldPlaceAd()) {
            Ad discardedAd;
            synchronized (this) {
                AdPlacement placement = pendingAd;
                // Ads are only placed after the last page of a group
                boolean atLastPage = group == null || group.pageIndex == group.pageCount - 1;
                if (placement != null && atLastPage) {
                    discardedAd = placement.ad;
                    long currentTimeMillis = System.currentTimeMillis();
                    // An expired ad is dropped here, and a new request below reports it as
                    // UNPLACED.
                    if (discardedAd.isExpired(currentTimeMillis)) {
                        pendingAd = null;
                        log.info("nextAdToPlace: discarding expired ad, %s ms ago", currentTimeMillis - discardedAd.getTime());
                    } else {
                        if (pagesShownSinceLastAd >= discardedAd.min_pages_before_shown) {
                            // The ad goes right after the furthest page seen. Building page 7
                            // after the user has reached page 9 puts it on page 10.
                            int adPageIndex = Math.max(pageIndex, lastPageIndexShown) + 1;
                            log.info("next ad at %s at %s, lastPageIndexShown=%s pagesShownSinceLastAd=%s itemsShownSinceLastAd=%s",
                                    adPageIndex, pageIndex, lastPageIndexShown, pagesShownSinceLastAd, itemsShownSinceLastAd);
                            pendingAd = null;
                            discardedAd.setPage(adPageIndex);
                            lastAd = discardedAd;
                            AdPageMap pageMap = adPages;
                            if (placement.asset == null) {
                                pageMap.pages.put(adPageIndex * 2 - 1, placement);
                            } else {
                                pageMap.pages.put(adPageIndex * 2, placement);
                            }
                            return placement;
                        }
                        discardedAd = null;
                    }
                } else {
                    discardedAd = null;
                }
            }
            // Only an expired ad reaches this point, because a placed ad returns above.
            if (discardedAd != null) {
                log.debug("No unplaced ad, trying to get a new one");
                requestAd(false, pageIndex, discardedAd.getImpressionValue(), pagesShownSinceLastAd, AdEvent.UNPLACED, discardedAd.impression_tracking_urls, clickThroughUrls);
            }
        }
        return null;
    }

    public static boolean shouldShowHitRects() {
        return FlipboardManager.getInstance().getPreferences().getBoolean("show_hitrects_for_ads", false);
    }

    public final void discardUnplacedAd(int pageIndex, boolean fetchNextIfActive) {
        if (!adsEnabled) {
            return;
        }

        // Fetching a replacement needs a real page index.
        assert !fetchNextIfActive || pageIndex >= 0;

        AdPlacement oldPendingAd = null;
        boolean hasRequest = false;
        synchronized (this) {
            // There's already an ad in the list, but it wasn't shown yet
            if (pendingAd != null) {
                oldPendingAd = pendingAd;
                pendingAd = null;
            } else if (adRequest != null) {
                // Cancelling the subscription may skip the terminate step, so adRequest is cleared
                // here to let a later requestAd fetch again.
                adRequest.unsubscribe();
                adRequest = null;
                hasRequest = true;
            }
        }
        if (oldPendingAd != null) {
            log.debug("Discarding unplaced ad, replacing: " + fetchNextIfActive);
            // With a refetch, the discarded ad is reported as UNPLACED through the new query's
            // impression data instead of a separate call.
            if (fetchNextIfActive) {
                requestAd(false, pageIndex, oldPendingAd.ad.getImpressionValue(), pagesShownSinceLastAd, AdEvent.UNPLACED, oldPendingAd.ad.impression_tracking_urls, null);
            } else {
                trackImpression(oldPendingAd.ad.getImpressionValue(), AdEvent.UNPLACED, oldPendingAd.ad.impression_tracking_urls);
            }
        } else if (hasRequest && fetchNextIfActive) {
            // A request was in progress; it was cancelled, so ask for a new ad.
            log.info("discarding in progress ad");
            // The cancelled request had no ad yet, so the new query carries only the UNPLACED
            // event.
            requestAd(false, pageIndex, null, pagesShownSinceLastAd, AdEvent.UNPLACED, null, null);
        } else {
            log.debug("no ad to discard");
        }
    }

    public final void discardPendingAd() {
        // The pending ad is reported as UNPLACED and no replacement is fetched.
        discardUnplacedAd(-1, false);
    }

}
