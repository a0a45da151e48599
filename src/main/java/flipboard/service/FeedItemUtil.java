/*
 * Filters feed items by per-type validity rules, rewrites magazine URLs for the device and proxy
 * settings, and picks the URLs to preload for an item. cacheItemUrls fetches those URLs through
 * DownloadCache and passes one pair of the static atomic counters, chosen by item kind.
 * reportPreloadStats later drains every counter pair into usage events, resetting them to zero.
 * The counters are the only state the class shares, and the atomic types allow updates from
 * several threads. getTopicSectionIds and unwrapActivityItem are small helpers that read a single
 * item.
 */
package flipboard.service;

import android.text.TextUtils;

import flipboard.model.FeedItem;
import flipboard.model.FeedSectionLink;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.AppUsageManager;
import flipboard.util.DownloadCache;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class FeedItemUtil {

  /**
   * Every entry ends up lowercase, because the two mixed-case names are lowercased when the class
   * loads. SECTION_ITEM_TYPES and PAGEBOX_TYPES keep their camel-case spellings as written.
   */
  public static final List<String> ITEM_TYPES = StringUtil.asList(
      "post",
      "status",
      "image",
      "video",
      "album",
      "audio",
      "list",
      "section",
      "sectioncover",
      "gift",
      "pagebox",
      "group",
      "promotedaction",
      "activity",
      "native-ad",
      "synthetic-rate-me",
      "promotedVideo".toLowerCase(),
      "vast".toLowerCase());

  public static final List<String> SECTION_ITEM_TYPES = StringUtil.asList(
      "post",
      "status",
      "image",
      "video",
      "album",
      "audio",
      "section",
      "sectionCover");

  public static final List<String> PAGEBOX_TYPES = StringUtil.asList(
      "pageboxList",
      "pageboxGrid",
      "pageboxSuggestedFollows",
      "pageboxAddService",
      "pageboxCreateAccount",
      "pageboxFindFriends",
      "pageboxCarousel",
      "pageboxCompleteProfile");
  /**
   * cacheItemUrls passes the Preload pairs on with each fetch. In this class the Used and
   * share-image pairs are only read and reset, by reportPreloadStats.
   */
  public static final AtomicInteger magazinePreloadCount = new AtomicInteger();
  public static final AtomicLong magazinePreloadBytes = new AtomicLong();
  public static final AtomicInteger magazineUsedCount = new AtomicInteger();
  public static final AtomicLong magazineUsedBytes = new AtomicLong();
  public static final AtomicInteger rssPreloadCount = new AtomicInteger();
  public static final AtomicLong rssPreloadBytes = new AtomicLong();
  public static final AtomicInteger rssUsedCount = new AtomicInteger();
  public static final AtomicLong rssUsedBytes = new AtomicLong();
  public static final AtomicInteger otherPreloadCount = new AtomicInteger();
  public static final AtomicLong otherPreloadBytes = new AtomicLong();
  public static final AtomicInteger otherUsedCount = new AtomicInteger();
  public static final AtomicLong otherUsedBytes = new AtomicLong();
  public static final AtomicInteger shareImageCount = new AtomicInteger();
  public static final AtomicLong shareImageBytes = new AtomicLong();

  /**
   * Returns false for null and for items whose type-specific content is missing. The rules form an
   * else-if chain, so only the first one whose type test matches is applied, and most rejections
   * log a warning and report an unwanted performance count. Native ads, activity items, groups and
   * empty statuses recurse into the item they refer to or into their children.
   */
  public static boolean isValidItem(FeedItem item) {
    boolean validItem = item != null;
    if (item != null) {
      boolean invalid = false;
      // A status with no text and no URLs survives only if findOriginal returns a different item
      // that is itself valid. A null original fails too, because the recursive call rejects null.
      if (item.isStatus() && item.getPlainText() == null && (item.getUrls() == null || item.getUrls().isEmpty())) {
        FeedItem original = item.findOriginal();
        if (original == item || !isValidItem(original)) {
          invalid = true;
        }
      }
      if (invalid) {
        // Ignore status updates with nothing in them (liked/reposted content is missing).
        FlipLog.MAIN.warn("Got empty status update");
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "empty_status");
        validItem = false;
      } else if (item.isPost() && (item.getStrippedTitle() == null || item.getStrippedTitle().isEmpty()) && (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().isEmpty())) {
        // This is an invalid feed item - does not have a text
        FlipLog.MAIN.warn("Got invalid post item");
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "invalid_post_item");
        validItem = false;
      } else if (item.isImage() && item.getAvailableImage() == null) {
        // This is an invalid feed item - does not have any images.
        FlipLog.MAIN.warn("Got empty image");
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "empty_image");
        validItem = false;

      } else if (item.isVideo() && item.getCustomizerVideoUrl() == null && item.getAvailableImage() == null) {
        // Invalid video - no video URL and no image.
        FlipLog.MAIN.warn("Got invalid video");
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "invalid_video");
        validItem = false;
      } else if (item.isSection() && item.getDetailSectionLink() == null) {
        FlipLog.MAIN.warn("Got invalid section link");
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "empty_section_link");
        validItem = false;
      } else if (item.isNativeAd() && !isValidItem(item.getRefersTo())) {
        // A native ad is judged by the item it refers to. This branch logs a warning but reports
        // no count.
        FlipLog.MAIN.warn("Got invalid native ad");
        validItem = false;
      } else if (item.isSectionCover() && (!item.isSectionCover() || item.getSection() == null || item.getSection().remoteid == null)) {
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "invalid_section_cover_item");
        FlipLog.MAIN.warn("Got invalid section cover item");
        validItem = false;
      } else if (item.isActivityItem() && !isValidItem(item.getRefersTo())) {
          AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "invalid_activity_item");
          FlipLog.MAIN.warn("Got invalid section cover item");
          validItem = false;
      } else if (item.isAlbum() && (item.getItems() == null || item.getItems().isEmpty())) {
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "invalid_album_item");
        FlipLog.MAIN.warn("Got invalid album item");
        validItem = false;
      } else if (item.isGroup()) {
        // A group needs at least one child and no null children. Checking this before the loop
        // means the loop never dereferences a null child.
        if (item.getItems() == null || item.getItems().isEmpty() || item.getItems().contains(null)) {
          validItem = false;
        }
        if (validItem) {
          // A nested group rejects the whole item at once. Otherwise &= keeps the result false
          // after any child fails, while the remaining children are still checked, and each may
          // log and report its own rejection.
          for (FeedItem childItem : item.getItems()) {
            if (childItem.isGroup()) {
              FlipLog.MAIN.warn("Got group item within group item");
              validItem = false;
              break;
            } else {
              validItem &= isValidItem(childItem);
            }
          }
        }
        if (!validItem) {
          AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "invalid_franchise_item");
          FlipLog.MAIN.warn("Got invalid franchise item");
        }
      } else if (item.getItems() != null && item.getItems().contains(null)) {
          // Reject items whose sub-items include null.
          AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "null_child_item");
          FlipLog.MAIN.warn("Got item with sub items containing null");
          validItem = false;
      } else if (item.isActivityItem() && item.getRefersTo() == null) {
        AppUsageManager.reportPerformanceCount(flipboard.toolbox.usage.UsageEvent.EventAction.unwanted, "activity_item_null_refersTo");
        validItem = false;
      }
    }
    return validItem;
  }

  /**
   * Activity items yield the item they refer to, which may be null. Any other item, including
   * null, is returned unchanged.
   */
  public static FeedItem unwrapActivityItem(FeedItem item) {
    if (item != null && item.isActivityItem()) {
      return item.getRefersTo();
    }
    return item;
  }

  /**
   * The url must be non-null because contains is called on it. Example: on a phone with the proxy
   * off, "U" becomes "U&formFactor=phone", and the suffix is never added twice. Any proxy rewrite
   * works on the url with the suffix already appended.
   */
  public static String rewriteFlipmagUrl(String url) {
    String result = url;
    if (!FlipboardManager.getInstance().isTablet() && !url.contains("&formFactor=phone")) {
      // Request the phone layout on non-tablet devices.
      url += "&formFactor=phone";
      result = url;
    }
    if (FlipboardManager.getPreferences().getBoolean("use_flipmag_proxy", false)) {
      // Route the request through the configured proxy server
      String proxyServerUrl = FlipboardManager.getPreferences().getString("flipmag_proxy_server", "http://cdn.newsapp.example/magazine-beta/magazine");
      // When the proxy setting points at the default CDN host, only the magazine path is switched
      // to its beta path, and the rest of the url is kept.
      if (proxyServerUrl.contains("cdn.newsapp.example")) {
        result = url.replace("http://cdn.newsapp.example/magazine", "http://cdn.newsapp.example/magazine-beta/magazine");
      } else {
        // 13 is the length of "/flipmag?url=", so the substring is whatever follows that marker.
        // Example: "H/flipmag?url=abc&formFactor=phone" gives "abc&formFactor=phone", which is
        // appended after the proxy's encoded query prefix. If the marker is absent, the whole url
        // is appended.
        int flipmagUrlPos = url.indexOf("/flipmag?url=");
        if (flipmagUrlPos >= 0) {
          url = url.substring(flipmagUrlPos + 13);
        }
        result = proxyServerUrl + "/?url=tools/articleproxy/proxy.php%3Furl%3D" + url;
      }
    }
    return result;
  }

  /**
   * Wraps cacheItemUrls as an RxJava Action1, so it can be passed anywhere a FeedItem callback is
   * expected.
   */
  public static final rx.functions.Action1<FeedItem> cacheItemAction = new rx.functions.Action1<FeedItem>() {
    @Override
    public final void call(FeedItem feedItem) {
      cacheItemUrls(feedItem);
    }
  };

  /**
   * Cache essential content from the given feed item
   *
   * @param item - the feed item to pre-cache
   */
  public static void cacheItemUrls(FeedItem item) {
    // Passing false means source URLs are never fetched here. The counter bucket depends only on
    // the item, so every URL of one item lands in the same pair, and flipmag items take precedence
    // over RSS.
    for (String url : getUrlsToPrepare(item, false)) {
      AtomicInteger cacheCount;
      AtomicLong cacheByteCount;
      if (item.isFlipmagItem()) {
        cacheCount = magazinePreloadCount;
        cacheByteCount = magazinePreloadBytes;
      } else if (item.isRssItem()) {
        cacheCount = rssPreloadCount;
        cacheByteCount = rssPreloadBytes;
      } else {
        cacheCount = otherPreloadCount;
        cacheByteCount = otherPreloadBytes;
      }
      DownloadCache.fetchAndCount(url, cacheCount, cacheByteCount);
    }
  }

  /**
   * Returns the item's minimal-offline list directly unless includeSourceUrls is true or that list
   * is null. Otherwise an item with an article gets at most four URLs, in this order: the
   * rewritten source magazine URL, the latest flipmag URL from preferences, the article URL and
   * the template URL. Without an article, only non-RSS posts with includeSourceUrls set get a
   * singleton AMP or source URL; every other item gets an immutable empty list.
   */
  public static List<String> getUrlsToPrepare(FeedItem item, boolean includeSourceUrls) {

    List<String> urlsToPrepare;
    if (includeSourceUrls || item.getUrlsToPrepareForMinimalOffline() == null) {
      if (item.getArticle() != null) {
        urlsToPrepare = new ArrayList<>(4);
        if (!TextUtils.isEmpty(item.getSourceMagazineURL())) {
          // @formatter:off
          urlsToPrepare.add(rewriteFlipmagUrl(item.getSourceMagazineURL()));
          // Added only when the item has a source magazine URL, and only when the preference is
          // set.
          String latestAppUrl = FlipboardManager.getPreferences().getString("latest_flipmag_url", null);
          if (latestAppUrl != null) {
            urlsToPrepare.add(latestAppUrl);
          }
          // @formatter:on
        }

        if (!TextUtils.isEmpty(item.getArticle().url)) {
          urlsToPrepare.add(item.getArticle().url);

          // Also prepare the article template located under the source magazine URL's path.
          if (!TextUtils.isEmpty(item.getArticle().templatePath) &&
              !TextUtils.isEmpty(item.getSourceMagazineURL())) {
            okhttp3.HttpUrl sourceMagUrl = okhttp3.HttpUrl.parse(item.getSourceMagazineURL());
            // @formatter:off
            okhttp3.HttpUrl.Builder builder = new okhttp3.HttpUrl.Builder()
                .scheme(sourceMagUrl.scheme())
                .host(sourceMagUrl.host());

            // Only the path segments are copied, so any query or fragment is dropped
            for (String segment : sourceMagUrl.encodedPathSegments()) {
              if (segment == null) {
                throw new NullPointerException("encodedPathSegment == null");
              }
              builder.addEncodedPathSegment(segment);
            }
            // @formatter:on
            String magazineBaseUrl = builder.build().toString();
            urlsToPrepare.add(magazineBaseUrl + '/' + item.getArticle().templatePath);
          }
        }
      } else {
        if (includeSourceUrls && item.isPost() && (!item.isRssItem())) {
          if (item.isAMP()) {
            // Prefer the AMP URL when the item has one
            urlsToPrepare = Collections.singletonList(item.getSourceAMPURL());
          } else {
            urlsToPrepare = Collections.singletonList(item.getSourceURL());
          }
        } else {
          urlsToPrepare = Collections.emptyList();
        }
      }
    } else {
      urlsToPrepare = item.getUrlsToPrepareForMinimalOffline();
    }
    return urlsToPrepare;
  }

  /**
   * Drains all seven counter pairs in turn. A pair whose count is zero sends nothing, and its byte
   * total is left untouched until a later report finds a positive count.
   */
  public static void reportPreloadStats() {
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.preload_article_data, magazinePreloadCount, magazinePreloadBytes, "magazine");
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.use_preloaded_data, magazineUsedCount, magazineUsedBytes, "magazine");
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.preload_article_data, rssPreloadCount, rssPreloadBytes, "rss");
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.use_preloaded_data, rssUsedCount, rssUsedBytes, "rss");
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.preload_article_data, otherPreloadCount, otherPreloadBytes, null);
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.use_preloaded_data, otherUsedCount, otherUsedBytes, null);
    submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction.share_image_data, shareImageCount, shareImageBytes, null);
  }

  private static void submitPreloadEvent(flipboard.toolbox.usage.UsageEvent.EventAction action, AtomicInteger counter, AtomicLong byteCounter, String displayStyle) {
    // getAndSet reads and zeroes the counter in one step, so increments made concurrently go into
    // the next report instead of being lost.
    int items = counter.getAndSet(0);
    if (items > 0) {
      UsageEvent event = UsageEvent.create(action, UsageEvent.EventCategory.general);
      // A null displayStyle sends the event without a display style, which is how the catch-all buckets
      // are reported.
      event.set(UsageEvent.CommonEventData.display_style, displayStyle);
      // The byte total goes in number_items and the item count in view_count. Example: 3 items
      // totalling 1200 bytes send view_count 3 and number_items 1200, and both counters end at 0.
      event.set(UsageEvent.CommonEventData.number_items, byteCounter.getAndSet(0));
      event.set(UsageEvent.CommonEventData.view_count, items);
      event.submit();
    }
  }

  /**
   * Returns null, not an empty list, when the item or its section links are null. Otherwise it
   * returns the remote ids of the topic links in link order, with duplicates kept, and the list
   * may be empty.
   */
  public static List<String> getTopicSectionIds(FeedItem item) {
    List<String> result = null;
    if (item != null && item.getSectionLinks() != null) {
      result = new ArrayList<>(30);
      for (FeedSectionLink link : item.getSectionLinks()) {
        if (link.isType("topic")) {
          result.add(link.remoteid);
        }
      }
    }
    return result;
  }

}
