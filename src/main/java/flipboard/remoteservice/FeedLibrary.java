/*
 * Resolves a category, locale and content type to a section id by reading a JSON map from the
 * watched externalLibraryFeeds.json file, and uses that lookup to open a library item's detail
 * screen. getSectionId is shared by the feed-item provider, the messenger service and
 * openLibraryItem. Every failure is logged and reported as null or false rather than thrown.
 */
package flipboard.remoteservice;

import android.content.Context;
import android.content.Intent;

import flipboard.base.JsonHelper;
import flipboard.service.FlipboardManager;
import flipboard.service.WatchedFile;
import flipboard.toolbox.StringUtil;
import flipboard.util.FlipLog;
import flipboard.util.Navigator;

import java.util.Locale;
import java.util.Map;

public final class FeedLibrary {

    /**
     * Looks up the section id in the external library feeds file. The key is
     * categoryId_country_contentType, with country and content type in lower case
     * and "unknown" used when the locale has no country.
     */
    @SuppressWarnings("unchecked")
    public static String getSectionId(String categoryId, Locale locale, FLFeedItemContentProvider.ContentType contentType) {
        // An empty category or a null locale returns null without touching the feeds file.
        if (categoryId != null && categoryId.length() != 0 && locale != null) {
            WatchedFile watchedFile = FlipboardManager.getInstance().getWatchedFile("externalLibraryFeeds.json");
            watchedFile.fetch(false);
            // ready is checked right after fetch, so when the file is not loaded at that moment
            // the lookup returns null.
            if (!watchedFile.ready) {
                FlipLog.log(FlipLog.Level.ERROR, "Get section id null. WatchFile not ready");
            } else {
                byte[] bytes = watchedFile.readBytes();
                if (bytes != null) {
                    // The whole file is parsed on every call, and the section id is then read back
                    // as a string by key.
                    Map<String, Object> map = JsonHelper.fromJson(bytes, Map.class);

                    // Always lower case the country code
                    String country = locale.getCountry().toLowerCase(Locale.US);
                    String countryKey = country.length() == 0 ? "unknown" : country;

                    // Example: category "sports", a locale with country "GB" and AUDIO give
                    // sports_gb_audio, while a locale with no country gives sports_unknown_audio.
                    // The category keeps its case.
                    String key = categoryId + "_" + countryKey + "_" + contentType.toString().toLowerCase(Locale.US);
                    String sectionId = StringUtil.getString(map, key);

                    FlipLog.log(FlipLog.Level.DEBUG, "Found section for API lib [Key: %s] [result: %s]", key, sectionId);

                    return sectionId;
                } else {
                    FlipLog.log(FlipLog.Level.ERROR, "Feeds file was supposed to be ready, but it had no data");
                }
            }
        } else {
            FlipLog.log(FlipLog.Level.ERROR, "Get section id null. Either categoryId is null/empty or locale is none");
        }
        return null;
    }

    /**
     * Opens the detail screen for one item of a library section and returns true only when an
     * activity was started; every other outcome is logged and gives false.
     */
    public static boolean openLibraryItem(Context context, String category, String localeString, String contentTypeString, String itemId) {
        FlipLog.log(FlipLog.Level.DEBUG, "Handle url from fliplib showLibraryItem  [category: %s]  [contentType: %s]  [locale: %s]  [itemId: %s]", category, contentTypeString, localeString, itemId);

        if (category != null && localeString != null && contentTypeString != null && itemId != null) {
            try {
                Locale locale = null;
                // localeString must look like language_country, so "en_US" gives language en and
                // country US. A string without an underscore makes index 1 throw
                // ArrayIndexOutOfBoundsException, which the catch turns into a warning and false;
                // parts after the second are ignored.
                String[] localeComponents = localeString.split("_");
                locale = new Locale(localeComponents[0], localeComponents[1]);

                // Only "TEXT" or "AUDIO" in exact case are accepted. Anything else throws
                // IllegalArgumentException, which is caught below.
                FLFeedItemContentProvider.ContentType contentType = FLFeedItemContentProvider.ContentType.valueOf(contentTypeString);

                String sectionId = FeedLibrary.getSectionId(category, locale, contentType);
                FlipLog.log(FlipLog.Level.DEBUG, "Handle url from fliplib get section [sectionId %s]  [itemId: %s]", sectionId, itemId);

                // A null section id means the key was absent or the feeds file was not ready, and
                // no activity is started.
                if (sectionId != null) {
                    Intent intent = Navigator.createDetailIntent(context, itemId, sectionId, false, false, "flipboard_data_lib");
                    context.startActivity(intent);
                    return true;
                } else {
                    FlipLog.log(FlipLog.Level.WARN, "Could not find the feed this item belongs to. The parameters are invalid or there is a configuration issue on the Flipboard servers. category: %s, locale: %s, contentType: %s, itemId: %s", category, localeString, contentTypeString, itemId);
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                FlipLog.log(FlipLog.Level.WARN, "Can't open item, not a valid ContentType: %s or Locale: %s", contentTypeString, localeString);
            }
        } else {
            FlipLog.log(FlipLog.Level.WARN, "Can't open item, parameters are not valid: category: %s, locale: %s, contentType: %s, itemId: %s", category, localeString, contentTypeString, itemId);
        }

        return false;
    }

}
