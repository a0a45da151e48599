/*
 * Keeps one SharedPreferences string per partner service, made of comma-joined "time:itemId"
 * records, and derives every metering decision from it. meteredService decides whether metering
 * applies at all. liveRecords parses the string and drops expired or malformed records, and the
 * public methods count or extend that list against the service's config limits. Records are pruned
 * only when a new read is written, because reads work on a filtered copy and never rewrite the
 * stored string.
 */
package flipboard.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import flipboard.app.R;
import flipboard.base.BaseModel;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;

/**
 * Partner metering: a partner service (ConfigService.metering*) lets a reader without a premium
 * subscription read a limited number of its articles per session (meteringUnitsPerSession units
 * of meteringTimeUnit). Each metered article read is remembered with its time (for
 * meteringReadArticleExpirationTime seconds); an article already read stays free to read again.
 */
public final class MeteringHelper {

    /** How much of a metered article the reader may see. */
    public enum ReadAccess {
        /** Not metered, a subscriber, already read, or below the count where metering shows. */
        FULL,
        /** Readable, and counted against the free articles (an interstitial tells the count). */
        COUNTED,
        /** The free articles of this session are used up (a roadblock is shown). */
        NONE
    }

    /** The metering pages, as reported in usage events. */
    public enum ViewType {
        interstitialPage, roadblockPage
    }

    /** How the reader left a metering page, as reported in usage events. */
    public enum ExitPath {
        cancel, readArticle, signIn, subscribe
    }

    /** The metering state handed to the flipmag page (its window data). */
    public static final class MeteringFooter extends BaseModel {
        public String service;
        public String serviceName;
        public int articlesRead;
        public int articlesAllowed;
        public String timeUnit;
        public int unitsPerSession;
    }

    /**
     * All services share one preferences file; each service's records live under KEY_PREFIX plus
     * its id.
     */
    private static final String PREFS_NAME = "metering";
    private static final String KEY_PREFIX = "read_";

    private MeteringHelper() {
    }

    /**
     * The access the reader has to the item: see {@link ReadAccess}.
     */
    public static ReadAccess checkReadAccess(Context context, FeedItem item) {
        // A null id means the item is not metered or the reader subscribes, so no limit applies.
        String serviceId = meteredService(item);
        if (serviceId == null) {
            return ReadAccess.FULL;
        }
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        // The re-read check comes before the count, so an article already read stays FULL even
        // after the session limit is reached.
        if (hasReadRecord(context, serviceId, item.getId(), service)) {
            return ReadAccess.FULL;
        }
        // The count uses the session window from sessionLength, while hasReadRecord uses the
        // expiration time; the two windows are set independently.
        int count = countItemsReadThisPeriod(context, serviceId);
        // The maximum is checked before the minimum. With a maximum of 5 and a minimum of 2,
        // counts 0 and 1 give FULL, 2 to 4 give COUNTED, and 5 or more give NONE.
        if (count >= service.meteringMaxArticleCountPerSession) {
            return ReadAccess.NONE;
        }
        if (count < service.minimumReadArticlesBeforeMeteringShown) {
            return ReadAccess.FULL;
        }
        return ReadAccess.COUNTED;
    }

    /**
     * Remembers that the item was read, if it is a metered article the reader has no
     * subscription for (and has not read already).
     */
    public static void recordArticleRead(Context context, FeedItem item) {
        String serviceId = meteredService(item);
        // Without an item id there would be nothing to match later, so nothing is stored.
        if (serviceId == null || item.getId() == null) {
            return;
        }
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        long now = System.currentTimeMillis();
        // The write starts from the live list, so this write also drops expired records from
        // storage.
        List<String> records = liveRecords(context, serviceId, service, now);
        // A repeat read keeps its first timestamp, so reading an article again never moves it into
        // a newer session.
        for (String record : records) {
            if (item.getId().equals(recordItemId(record))) {
                return;
            }
        }
        // Appended in the "time:itemId" form that recordTime and recordItemId parse; only the
        // first colon splits, so an id that contains colons survives.
        records.add(now + ":" + item.getId());
        // apply writes to disk in the background, but later reads through the same preferences
        // already see the new value.
        prefs(context).edit().putString(KEY_PREFIX + serviceId, join(records)).apply();
    }

    /**
     * The number of the service's articles read in the current session (the last
     * meteringUnitsPerSession units of meteringTimeUnit).
     */
    public static int countItemsReadThisPeriod(Context context, String serviceId) {
        // A null service id counts as nothing read.
        if (serviceId == null) {
            return 0;
        }
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        long now = System.currentTimeMillis();
        long sessionStart = now - sessionLength(service);
        int count = 0;
        for (String record : liveRecords(context, serviceId, service, now)) {
            // The start is excluded, so a record exactly one session old no longer counts; a
            // record must also have passed liveRecords' expiry filter.
            if (recordTime(record) > sessionStart) {
                count++;
            }
        }
        return count;
    }

    /** Format of the interstitial's count: articles read, articles allowed, partner name. */
    public static String getStatusText(ConfigService service) {
        return resources().getString(R.string.metering_status_format);
    }

    /** Format of the roadblock's count: articles read, articles allowed, partner name. */
    public static String getReadCountFormat(ConfigService service) {
        return resources().getString(R.string.metering_read_count_format);
    }

    /** Format of the roadblock's explanation: articles allowed per session. */
    public static String getExplanationFormat(ConfigService service) {
        return resources().getString(R.string.metering_explanation_format);
    }

    /**
     * The metering state for a flipmag page of a metered article, or null when the article is
     * not metered for this reader.
     */
    public static MeteringFooter buildMeteringFooter(Context context, FeedItem item) {
        String serviceId = meteredService(item);
        if (serviceId == null) {
            return null;
        }
        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
        MeteringFooter footer = new MeteringFooter();
        footer.service = serviceId;
        footer.serviceName = service.displayName();
        // The session count covers only recorded reads, so the article being opened is included
        // only if it has been recorded already.
        footer.articlesRead = countItemsReadThisPeriod(context, serviceId);
        footer.articlesAllowed = service.meteringMaxArticleCountPerSession;
        footer.timeUnit = service.meteringTimeUnit;
        footer.unitsPerSession = service.meteringUnitsPerSession;
        return footer;
    }

    /**
     * The partner service the item is metered by, or null if it is not metered for this reader
     * (not a metered item, or the reader has a premium subscription to the service).
     */
    private static String meteredService(FeedItem item) {
        // Metering needs both the item's flag and a content service id; if either is missing, the
        // item is not metered.
        if (item == null || !item.getMeteringEnabled() || item.getContentService() == null) {
            return null;
        }
        String serviceId = item.getContentService();
        // Only an account for that same service with a premium subscription lifts metering; an
        // account without one is still metered.
        Account account = FlipboardManager.getInstance().getCurrentUser().getAccountForService(serviceId);
        if (account != null && account.hasPremiumSubscription()) {
            return null;
        }
        return serviceId;
    }

    private static boolean hasReadRecord(Context context, String serviceId, String itemId, ConfigService service) {
        if (itemId == null) {
            return false;
        }
        for (String record : liveRecords(context, serviceId, service, System.currentTimeMillis())) {
            if (itemId.equals(recordItemId(record))) {
                return true;
            }
        }
        return false;
    }

    /** The stored read records ("time:itemId") of the service that have not expired. */
    private static List<String> liveRecords(Context context, String serviceId, ConfigService service, long now) {
        List<String> records = new ArrayList<>();
        String stored = prefs(context).getString(KEY_PREFIX + serviceId, null);
        if (stored == null || stored.isEmpty()) {
            return records;
        }
        // The expiration is in seconds and is scaled in long arithmetic. For 86400 that is
        // 86,400,000 ms, so at time T only records newer than T - 86,400,000 are kept.
        long expiry = now - service.meteringReadArticleExpirationTime * 1000L;
        for (String record : stored.split(",")) {
            // A record with no colon, or with the colon first, has no item id and is dropped; an
            // unparsable time reads as 0, which falls before any positive cutoff.
            if (recordItemId(record) != null && recordTime(record) > expiry) {
                records.add(record);
            }
        }
        return records;
    }

    private static long recordTime(String record) {
        int colon = record.indexOf(':');
        try {
            // A missing or leading colon, or a non-numeric time, yields 0 instead of an exception.
            return colon > 0 ? Long.parseLong(record.substring(0, colon)) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String recordItemId(String record) {
        // Only the first colon splits: for "123:a:b" the time is 123 and the item id is "a:b".
        int colon = record.indexOf(':');
        return colon > 0 ? record.substring(colon + 1) : null;
    }

    /**
     * The inverse of the split in liveRecords: records separated by single commas, with no comma
     * at either end.
     */
    private static String join(List<String> records) {
        StringBuilder sb = new StringBuilder();
        for (String record : records) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(record);
        }
        return sb.toString();
    }

    /** The length of a metering session in milliseconds. */
    private static long sessionLength(ConfigService service) {
        long unit;
        String timeUnit = service.meteringTimeUnit;
        // Unit names match exactly and case-sensitively; any other value, null included, falls
        // back to one day.
        if ("hour".equals(timeUnit)) {
            unit = 60L * 60L * 1000L;
        } else if ("week".equals(timeUnit)) {
            unit = 7L * 24L * 60L * 60L * 1000L;
        } else if ("month".equals(timeUnit)) {
            // A month is a fixed 30 days, not a calendar month.
            unit = 30L * 24L * 60L * 60L * 1000L;
        } else {
            unit = 24L * 60L * 60L * 1000L;
        }
        // Fewer than one unit counts as one. "week" with 2 units gives 2 × 604,800,000 =
        // 1,209,600,000 ms, and "hour" with 0 units gives 3,600,000 ms.
        return Math.max(1, service.meteringUnitsPerSession) * unit;
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context means any context passed in reaches the same file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static android.content.res.Resources resources() {
        // The format strings come from the manager's app context, not from a caller's context.
        return FlipboardManager.getInstance().appContext.getResources();
    }
}
