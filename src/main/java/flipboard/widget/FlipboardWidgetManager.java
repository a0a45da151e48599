package flipboard.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.FuncN;

import flipboard.io.NetworkAvailable;
import flipboard.io.NetworkState;
import flipboard.model.FeedItem;
import flipboard.service.ConfigAccess;
import flipboard.service.FeedItemUtil;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.Observer;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Singleton class for managing updates to {@link FlipboardWidget}s.
 */
public final class FlipboardWidgetManager implements Observer {
    static final FlipLog LOG = FlipLog.getLogger("widget");

    final Context context;
    final SharedPreferences prefs;

    int widgetCount = -1;

    public ArrayList<WidgetItem> items;

    public SparseIntArray widgetValues;

    Section section;
    boolean hadError;
    /**
     * When set, the widgets are updated again once the network becomes available.
     */
    boolean pendingRefresh;

    static FlipboardWidgetManager instance;

    /**
     * Helper for saving and storing updated items for the widget.
     */
    public static final class WidgetItem {
        /**
         * Url string for the first image to load with the {@link WidgetItem},
         * or null if the item has no image url.
         */
        final String imageUrl;

        /**
         * Url string for the author image, or null if this {@link WidgetItem}
         * has no author {@link flipboard.model.Image}.
         */
        final String authorImageUrl;

        /**
         * The {@link FeedItem} for the {@link FlipboardWidget}.
         */
        final FeedItem item;

        /**
         * A referrer of {@code item}, so as to support loading of its author image.  May be null.
         */
        final FeedItem referrer;

        int imageCount;

        WidgetItem(FeedItem feedItem) {
            item = feedItem;
            // Only the first referrer is kept; an empty or null referrer list leaves referrer
            // null.
            referrer = feedItem.getReferredByItems() == null || feedItem.getReferredByItems().isEmpty() ? null : feedItem.getReferredByItems().get(0);
            String url = feedItem.getImageUrl();
            if (url != null) {
                imageUrl = url;
                // imageCount counts how many fetches loadImages will start, 0 to 2.
                imageCount++;
            } else {
                imageUrl = null;
            }
            // The item's own author image is used only when it also has a display name; otherwise
            // the first referrer's author image is tried.
            if (feedItem.getAuthorDisplayName() != null && feedItem.getAuthorImage() != null) {
                authorImageUrl = feedItem.getAuthorImage().getSmallestUrl();
                imageCount++;
            } else if (referrer != null && referrer.getAuthorImage() != null) {
                authorImageUrl = referrer.getAuthorImage().getSmallestUrl();
                imageCount++;
            } else {
                authorImageUrl = null;
            }
        }

        /**
         * Return an {@link Observable} that loads the images of this item and emits this item when they are done,
         * on timeout or on error.
         *
         * The target size of the main image is taken from the current DisplayMetrics.
         */
        final synchronized Observable<WidgetItem> loadImages() {
            // The 60000 logged here is the same timeout applied to the combined fetch below.
            LOG.debug("load %s, count=%d, timeout=%,d", item.getId(), imageCount, 60000L);
            List<Observable<?>> list = new ArrayList<Observable<?>>(2);
            if (imageUrl != null) {
                DisplayMetrics metrics = FlipboardManager.getInstance().getResources().getDisplayMetrics();
                list.add(ImageManager.createBuilder(FlipboardManager.getInstance().appContext).load(imageUrl).loadBitmap(metrics.widthPixels, metrics.heightPixels));
            }
            if (authorImageUrl != null) {
                list.add(ImageManager.createBuilder(FlipboardManager.getInstance().appContext).load(authorImageUrl).loadBitmap(64, 64));
            }
            // With no urls there is nothing to wait for, so the item is emitted at once.
            if (list.isEmpty()) {
                return Observable.just(this);
            }
            // Both fetches are zipped so the item is emitted only after every requested image has
            // loaded.
            return Observable.zip(list, new FuncN() {
                @Override
                public Object call(Object[] values) {
                    return WidgetItem.this;
                }
            }).timeout(60000L, TimeUnit.MILLISECONDS).onErrorReturn(new Func1() {
                @Override
                public Object call(Object error) {
                    return WidgetItem.this;
                }
            });
        }
    }

    @Override
    public final void onEvent(Object source, Object event, Object value) {
        Section section = (Section) source;
        Section.UpdateMessage msg = (Section.UpdateMessage) event;
        LOG.debug("section update: %s -> %s, status=%s", section, msg, hadError);

        // Only the section held in this.section is observed for widget content; updates from any
        // other section are dropped.
        if (section != this.section) {
            // ignore updates of other sections
            return;
        }

        if (msg == Section.UpdateMessage.EXCEPTION) {
            // refresh failed
            hadError = true;
        } else if (msg == Section.UpdateMessage.END_UPDATE) {
            // The network is released here only when no activity is started; with the UI visible
            // it is left as is.
            if (!ActivityTracker.hasStartedActivity()) {
                // widget refresh without UI visible
                FlipboardManager.getInstance().getNetworkManager().releaseNetwork();
            }
            // An EXCEPTION earlier in the same refresh suppresses the item update; the flag is
            // cleared so the next refresh starts fresh. Widgets are redrawn and the alarm
            // rescheduled either way.
            if (hadError) {
                hadError = false;
            } else {
                if (section.hasItems()) {
                    updateItems(section);
                }
            }

            updateWidgets();
            rescheduleAlarm();
        }
    }

    /**
     * Create the instance of this class if necessary and return it.
     */
    public static synchronized FlipboardWidgetManager getInstance() {
        if (instance == null) {
            instance = new FlipboardWidgetManager(FlipboardManager.getInstance().appContext);
        }
        return instance;
    }

    private FlipboardWidgetManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
        items = new ArrayList<WidgetItem>();
        widgetValues = new SparseIntArray();

        // -1 means the count is unknown; AlarmReceiver then counts the widgets before deciding
        // whether to update.
        widgetCount = prefs.getInt("widget_count", -1);

        // get CoverStories section
        User user = FlipboardManager.getInstance().getCurrentUser();
        section = user.coverStoriesSection;
        // Without a valid uid the section is not observed and nothing is loaded here, though the
        // reset observer below can still attach it later.
        if (user.hasValidUid()) {
            section.addObserver(this);
            if (FlipboardManager.getInstance().getCurrentUser().hasValidUid()) {
                section.loadItems().subscribe(new Action1<List<FeedItem>>() {
                    @Override
                    public void call(List<FeedItem> items) {
                        // An empty cache triggers a network refresh; its END_UPDATE then fills the
                        // items through update().
                        if (items.isEmpty()) {
                            // ensure network is available for download
                            FlipboardManager.getInstance().getNetworkManager().requestNetwork();
                            FeedUpdater.refreshSectionAuto(section, true);
                        } else {
                            updateItems(section);
                            updateWidgets();
                        }
                    }
                });
            }
        }

        FlipboardManager.getInstance().addObserver(new Observer() {
            @Override
            public void onEvent(Object source, Object event, Object value) {
                // On RESET_SECTIONS the user may have changed, so the observer moves from the old
                // section to the current user's cover stories section.
                if ((FlipboardManager.ObserverEvent) event == FlipboardManager.ObserverEvent.RESET_SECTIONS) {
                    section.removeObserver(FlipboardWidgetManager.this);
                    // lookup section in case it was a new object
                    section = FlipboardManager.getInstance().getCurrentUser().coverStoriesSection;
                    section.addObserver(FlipboardWidgetManager.this);
                    LOG.debug("switch user/section: %s", section);
                    updateItems(section);
                    rescheduleAlarm();
                }
            }
        });

        FlipboardManager.getInstance().getNetworkManager().getNetworkState().observe().subscribe(new Action1<NetworkState>() {
            @Override
            public void call(NetworkState networkState) {
                // pendingRefresh is consumed once: the first available network after it is set
                // redraws the widgets and clears it.
                if (networkState instanceof NetworkAvailable && pendingRefresh) {
                    pendingRefresh = false;
                    updateWidgets();
                }
            }
        });
    }

    /**
     * Count all the {@link FlipboardWidget}s currently on the device, including medium and small widgets.
     */
    final void refreshWidgetCount() {
        int newWidgetCount = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        Class[] classes = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class};
        for (Class cls : classes) {
            ComponentName name = new ComponentName(context, cls);
            // Small and medium widget ids are summed, so the total covers both providers.
            newWidgetCount += appWidgetManager.getAppWidgetIds(name).length;
        }
        setWidgetCount(newWidgetCount);
    }

    private void setWidgetCount(int newWidgetCount) {
        // A negative count is clamped to 0, and 0 removes the stored key rather than saving it, so
        // a fresh instance reads -1 again.
        if (newWidgetCount < 0) {
            newWidgetCount = 0;
        }
        if (widgetCount != newWidgetCount) {
            LOG.debug("widget count=%d", newWidgetCount);
            widgetCount = newWidgetCount;
            if (newWidgetCount == 0) {
                prefs.edit().remove("widget_count").apply();
            } else {
                prefs.edit().putInt("widget_count", widgetCount).apply();
            }
        }
    }

    static boolean isUserReady() {
        return FlipboardManager.getInstance().getCurrentUser().hasValidUid();
    }

    /**
     * Requests that all widgets update.
     *
     * @return the number of widgets updated, or 0 if there are no widgets.
     */
    public final int updateWidgets() {
        int count = 0;
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Each widget id gets its own update broadcast carrying a one-element id array.
        Class[] classes = new Class[]{FlipboardWidgetSmall.class, FlipboardWidgetMedium.class };
        for (Class cls : classes) {
            ComponentName name = new ComponentName(context, cls);
            int[] ids = appWidgetManager.getAppWidgetIds(name);
            for (int id : ids) {
                LOG.debug("update widget %s, %d", cls.getName(), id);
                Intent update = new Intent(context, cls);
                update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
                update.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                context.sendBroadcast(update);
                count++;
            }
        }

        // The number of broadcasts sent doubles as a fresh widget count.
        setWidgetCount(count);

        return count;
    }

    public final synchronized Section getSection() {
        if (section != null) {
            section.getItems();
        }
        return section;
    }

    /*
     * Flattens all items of a section into the given list, expanding groups.
     *
     * @param list the list to add items to.
     * @param feedItems raw items from a {@link Section}.
     */
    private static void collectItems(List<FeedItem> list, List<FeedItem> feedItems) {
        for (FeedItem item : feedItems) {
            if (item.isGroup()) {
                collectItems(list, item.getItems());
            } else {
                list.add(item);
            }
        }
    }

    /**
     * Returns true if this manager has items.
     */
    public final boolean hasItems() {
        return !items.isEmpty();
    }

    /**
     * Pulls items from {@link Section} into {@link #items}.
     */
    public final synchronized void updateItems(Section section) {
        // The list is rebuilt from scratch each call, so items never carries entries from an
        // earlier section.
        items.clear();
        widgetValues.clear();

        int maxItems = ConfigAccess.getConfigSetting().maxNumberWidgetItems;

        // Add all cached items from the section, starting at the beginning.
        List<FeedItem> raw = new ArrayList<FeedItem>();
        // Groups are flattened recursively, so only leaf items are considered.
        collectItems(raw, section.items);

        int len = raw.size();
        boolean done  = false;
        for (int i=0; i < len; i++) {
            if (done) {
                break;
            }

            FeedItem item = raw.get(i);
            boolean shouldUseItem = FeedItemUtil.isValidItem(item);
            if (shouldUseItem) {
                WidgetItem widgetItem = new WidgetItem(item);
                // An item is kept only if it is not NSFW, not blocked by the user, and has an
                // image url with an original width over 200 px, either of its own or on the first
                // album entry.
                boolean hasImage = widgetItem.item.getNsfw() == 0 && widgetItem.item.getAvailableImage() != null;
                if (hasImage) {
                    if (FlipboardManager.getInstance().getCurrentUser().isMuted(widgetItem.item)) {
                        hasImage = false;
                    } else {
                        boolean isFirstItemOfAlbumLargeEnoughImage = widgetItem.item.isAlbum() && widgetItem.item.getItems() != null && !widgetItem.item.getItems().isEmpty() && widgetItem.item.getItems().get(0).getAvailableImage() != null && widgetItem.item.getItems().get(0).getAvailableImage().getOriginal_width() > 200 && widgetItem.imageUrl != null;
                        boolean isLargeEnoughImage = widgetItem.item.getAvailableImage().getOriginal_width() > 200 && widgetItem.imageUrl != null && widgetItem.item.getNsfw() == 0;
                        hasImage = isLargeEnoughImage || isFirstItemOfAlbumLargeEnoughImage;
                    }
                }
                if (hasImage) {
                    items.add(widgetItem);
                    // Collection stops once maxNumberWidgetItems items are kept; the cap applies
                    // before shuffling, so the first matching items win.
                    if (items.size() >= maxItems) {
                        done = true;
                    }
                }
            }
        }

        // Randomize the order of the items.
        Collections.shuffle(items);
    }

    /**
     * @return the global update interval in millis, or a non-positive value if disabled.
     */
    public final long getUpdateInterval() {
        int value = prefs.getInt("widget_updates", -1);
        // Values under one hour of millis are taken as seconds from older storage and rewritten as
        // millis, e.g. 3600 becomes 3600000. The hourly and daily choices convert to one hour or
        // more, so this runs at most once for them.
        if (value > 0 && value < 60 * 60 * 1000L) {
            // value was stored in seconds, migrate to millis
            value *= 1000;
            prefs.edit().putInt("widget_updates", value).apply();
        }

        return value;
    }

    /**
     * @param delayMillis the start time for the alarm, in millis, from now.
     */
    public final void resetAlarm(long delayMillis) {
        LOG.debug("resetAlarm at %,dms, save=%s");

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction("widget_alarm_update");
        // The fixed request code and action make this the same PendingIntent every time, so cancel
        // below removes any earlier alarm before a new one is set.
        PendingIntent pi = PendingIntent.getBroadcast(context, 8276, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        long interval = getUpdateInterval();
        am.cancel(pi);
        // A non-positive interval, including the default -1, leaves the alarm cancelled.
        if (interval > 0) {
            long startAt = SystemClock.elapsedRealtime() + delayMillis;
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, startAt, interval, pi);
        }
    }

    /**
     * Reschedules the alarm using the global update interval as delay.
     */
    public final void rescheduleAlarm() {
        // The delay equals the interval, so the next alarm fires one full interval from now.
        long delay = getUpdateInterval();
        resetAlarm(delay);
    }

    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LOG.debug("FlipboardWidgetManager.onReceive: %s", intent);
            final FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
            String action = intent.getAction();
            long interval = manager.getUpdateInterval();
            if (manager.widgetCount == -1) {
                // widget count not known yet
                manager.refreshWidgetCount();
            }

            boolean shouldUpdate = manager.widgetCount > 0 && interval > 0;
            if (shouldUpdate && !TextUtils.isEmpty(action)) {
                boolean didMyOwnRefresh = false;
                // After boot the elapsed-time alarm is gone. If a full interval has passed since
                // the last alarm update, refresh now; otherwise wait only the remainder, e.g.
                // interval 3600000 ms with 1000000 ms elapsed gives a 2600000 ms delay. With no
                // stored time the elapsed span is 0.
                if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                    // try to time alarms based on last (any) refresh
                    long now = System.currentTimeMillis();
                    long lastUpdatedFeedsInterval = now - manager.prefs.getLong("pref_key_last_widget_alarm_update", now);
                    if (lastUpdatedFeedsInterval >= interval) {
                        didMyOwnRefresh = true;
                    } else {
                        interval -= lastUpdatedFeedsInterval;
                    }
                }
                if (didMyOwnRefresh || "widget_alarm_update".equals(action)) {
                    manager.prefs.edit().putLong("pref_key_last_widget_alarm_update", System.currentTimeMillis()).apply();
                    User user = FlipboardManager.getInstance().getCurrentUser();
                    boolean shouldRefreshCoverStories = false;
                    long now = System.currentTimeMillis();
                    // A cover stories refresh within the last interval, from any source, skips
                    // this one.
                    if (now - user.lastRefreshTime < interval) {
                        // already refreshed recently
                        User.log.info("not performing refresh cover stories: only %,d sec since last", (now - user.lastRefreshTime) / 1000);
                    } else if (!FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                        User.log.info("network not connected");
                    } else if (FlipboardManager.getInstance().getNetworkManager().isBackgroundRestricted()) {
                        // background network restricted: skip the refresh
                    } else {
                        shouldRefreshCoverStories = true;
                        // The refresh time is recorded before the request, so a failed request
                        // still counts toward the interval check.
                        user.updateLastRefreshTime();
                    }

                    if (shouldRefreshCoverStories) {
                        boolean requested = FeedUpdater.refreshSectionAuto(FlipboardManager.getInstance().getCurrentUser().coverStoriesSection, true);
                        if (requested) {
                            /*
                             * If the refresh for the cover stories section has been requested, wait for it to end and
                             * release the network.
                             */
                            manager.section.fetchEvents.observe().filter(new Func1<Section.FetchEvent, Boolean>() {
                                @Override
                                public Boolean call(Section.FetchEvent fetchEvent) {
                                    return fetchEvent instanceof Section.FetchEvent.FetchEnded || fetchEvent instanceof Section.FetchEvent.FetchFailed;
                                }
                            }).first().compose(FlipboardManager.getInstance().getNetworkManager().releaseNetworkWhenDone("Widget updateFeed")).subscribe();
                        }
                    }

                    LOG.debug("updating cover stories: %s", intent);
                }

                // The alarm is rescheduled whenever an update was due, even when no refresh ran.
                manager.resetAlarm(interval);
            }
        }
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("widget_state", Context.MODE_PRIVATE);
    }
}
