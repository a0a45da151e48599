/*
 * Drives the home-screen widgets that show one feed item at a time, with previous and next
 * chevrons. The provider turns system update broadcasts and chevron taps into a selection code (0
 * for the current item, 1 for previous, 2 for next). It then starts the nested service once per
 * widget id, passing the id, the concrete subclass name and that code. The service rebuilds the
 * subclass by reflection and picks an item from the widget manager singleton's shared item list
 * and per-widget position map. It loads the item's main image and author avatar, fills the
 * RemoteViews that the subclass built, and pushes them through AppWidgetManager; without a
 * signed-in user or items it shows a sample or loading layout instead. Subclasses supply the
 * layouts through the abstract factory methods, and the size bucket from the widget's options
 * decides which details appear.
 */
package flipboard.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import rx.Observable;

import rx.functions.Action0;
import rx.functions.Func1;
import rx.functions.Func2;

import flipboard.activities.FlipboardActivity;
import flipboard.activities.LaunchActivity;
import flipboard.activities.ShareActivity;
import flipboard.app.R;
import flipboard.model.FeedItem;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.User;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.WebUtils;
import flipboard.toolbox.rx.ErrorLoggingSubscriber;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.ImageManager;
import flipboard.util.Navigator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Base provider for every widget variant; the service creates concrete subclasses with
 * Class.forName(...).newInstance(), so each subclass needs a public no-argument constructor.
 */
public abstract class FlipboardWidget extends AppWidgetProvider {

    /**
     * Shared by the provider and the nested service, which reaches it as an outer static field.
     */
    static FlipLog log = FlipLog.getLogger("widget");

    /**
     * SimpleDateFormat instances are not thread-safe, so formatTimestamp locks each one while
     * formatting. This pattern yields weekday plus 12-hour time, e.g. "Tue 03:05 PM", in the
     * default locale.
     */
    private static final SimpleDateFormat dayTimeFormat = new SimpleDateFormat("EEE hh:mm a");
    /**
     * Same-day variant without the weekday, e.g. "03:05 PM".
     */
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("hh:mm a");

    /**
     * Selection code for the broadcast being handled: 0 shows the stored item, 1 steps back, 2
     * steps forward. onReceive sets it before calling super.onReceive, which dispatches to
     * onUpdate, where it is copied into each service intent.
     */
    int itemSelection;

    public FlipboardWidget() {
        super();
        // Logs the identity hash in hex, which shows which provider instance handled a given
        // broadcast.
        log.debug("FlipboardWidget: 0x%x", hashCode());
    }

    @Override
    public void onEnabled(Context context) {
        log.debug("onEnabled");
        super.onEnabled(context);
        // Recounts the placed widgets after the framework's own handling, when the first instance
        // of this provider is added.
        FlipboardWidgetManager.getInstance().refreshWidgetCount();
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] ids) {
        for (int i = 0; i < ids.length; i++) {
            // The try sits inside the loop, so a failed start for one id is printed and the
            // remaining ids are still processed.
            try {
                int id = ids[i];
                log.debug("onUpdate, i=%d/%d, id=%d", i, ids.length, id);
                Intent intent = new Intent(context, UpdateService.class);
                intent.putExtra("id", id);
                intent.putExtra("widget", this.getClass().getName());
                intent.putExtra("item_selection", itemSelection);
                context.startService(intent);
                log.debug("onUpdated %d", id);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int id, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, id, newOptions);
        log.debug("onUpdateOptions, id=%d", id);
        Intent intent = new Intent(context, UpdateService.class);
        intent.putExtra("id", id);
        intent.putExtra("widget", this.getClass().getName());
        intent.putExtra("item_selection", 0);
        context.startService(intent);
        log.debug("onUpdated %d", id);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug("onReceived, %s", intent);
        String action = intent.getAction();
        // The two chevron actions come from the broadcasts built in the service. Rewriting their
        // action to APPWIDGET_UPDATE makes super.onReceive route them to onUpdate, using the
        // single-id EXTRA_APPWIDGET_IDS array those intents carry.
        if ("android.appwidget.action.APPWIDGET_UPDATE".equals(action) ||
                "action_next_item".equals(action) ||
                "action_previous_item".equals(action)) {
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");

            // Update value that indicates which new item should be shown
            switch (action) {
                // The switch uses the local action captured before setAction, so it still sees the
                // original chevron action rather than the rewritten one.
                case "action_next_item":
                    itemSelection = 2;
                    break;
                case "action_previous_item":
                    itemSelection =  1;
                    break;
                default:
                    itemSelection = 0;
                    break;
            }

            // On a chevron tap, if the user is ready and no widget_updates preference is stored
            // yet, settings open at that preference. This repeats on each tap until the preference
            // exists.
            if (itemSelection != 0) {
                FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();
                FlipboardWidgetManager.LOG.debug("trySetWidgetRefreshInterval");
                if (FlipboardWidgetManager.isUserReady() && !manager.prefs.contains("widget_updates")) {
                    Navigator.openSettings(manager.context, 0, "pref_widget_updates");
                }
            }

        }
        // Must come after itemSelection is set, because this is where onUpdate runs and reads it.
        super.onReceive(context, intent);
    }

    @Override
    public void onDisabled(Context context) {
        log.debug("onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Logs each removed id, then recounts widgets after the framework has handled the
        // deletion.
        log.debug("onDeleted, n=%d", appWidgetIds.length);
        for (int i = 0; i < appWidgetIds.length; i++) {
            log.debug("appWidgetIds[%d]=%d", i, appWidgetIds[i]);
        }
        super.onDeleted(context, appWidgetIds);
        FlipboardWidgetManager.getInstance().refreshWidgetCount();
    }

    /**
     * Builds the large widget's author list. It collects up to five uppercased, non-null author
     * names from the primary items, prints the first four one per line, and adds the "and more"
     * string only when a fifth was found. Authors a, b, null, c, d, e give A, B, C, D, E and
     * return "A\nB\nC\nD\n<and more>". Three authors return "A\nB\nC", and a section with no named
     * authors returns "".
     */
    static String buildAuthorsSummary(Section section, Context context) {
        List<String> authorNames = new ArrayList<>();
        // The return value is discarded; the loop below reads the items field directly.
        section.getItems();
        for (FeedItem item : section.items) {
            FeedItem primaryItem = item.getPrimaryItem();
            String author = primaryItem.getAuthorDisplayName();
            if (author != null) {
                authorNames.add(author.toUpperCase());
            }
            // Checked after adding, so the scan stops as soon as the fifth name is stored. Five
            // are gathered only so the code can tell that more than four exist.
            if (authorNames.size() == 5) {
                break;
            }
        }
        StringBuilder builder = new StringBuilder();
        // At most four names are printed, even when five were collected.
        int max = Math.min(4, authorNames.size());
        for (int i = 0; i < max; i++) {
            if (i > 0) {
                builder.append('\n');
            }
            builder.append(authorNames.get(i));
        }
        if (authorNames.size() > 4) {
            builder.append('\n');
            builder.append(context.getResources().getString(R.string.cover_stories_provenance_and_more));
        }
        return builder.toString();
    }

    /**
     * Size buckets returned by getWidgetSize. Analytics strings map SMALL to "small" and LARGE to
     * "large"; every other value, WIDE included, is reported as "medium".
     */
    public static final class WidgetSize {
        public static final int SMALL = 1;
        public static final int MEDIUM = 2;
        public static final int WIDE = 3;
        public static final int LARGE = 4;
        private static final int[] VALUES = {SMALL, MEDIUM, WIDE, LARGE};
    }

    /**
     * Classifies a widget from its minimum width and height in the options bundle, defaulting to
     * MEDIUM when there is no bundle. Branch order matters: 400x450 is LARGE, 400x300 fails the
     * large height test and is WIDE, 320x250 is WIDE, 250x110 is SMALL and 250x180 is MEDIUM. A
     * bundle without these keys yields 0 for both, which makes the widget SMALL.
     */
    public static int getWidgetSize(final AppWidgetManager appWidgetManager, final int id) {
        int widgetSize = WidgetSize.MEDIUM;
        Bundle options = appWidgetManager.getAppWidgetOptions(id);
        if (options != null) {
            int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
            int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            // The manufacturer and model test runs before any measurement, so on matching devices
            // it overrides the size the options would give.
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            String model = Build.MODEL.toLowerCase();
            if (manufacturer.equals("sony") && (model.startsWith("c660") || model.startsWith("c650"))) {
                // These Sony models are always treated as wide
                widgetSize = WidgetSize.WIDE;
            } else if (minWidth > 380 && minHeight > 420) {
                widgetSize = WidgetSize.LARGE;
            } else if (minWidth > 300 && minHeight > 200) {
                widgetSize = WidgetSize.WIDE;
            } else if (minHeight < 130) {
                widgetSize = WidgetSize.SMALL;
            } else {
                widgetSize = WidgetSize.MEDIUM;
            }
        }
        return widgetSize;
    }

    /**
     * Takes epoch milliseconds; callers multiply item timestamps in seconds by 1000. It compares
     * only the day-of-month fields of now and then. When they match, only the time is printed,
     * e.g. "09:05 PM"; otherwise the weekday is added, e.g. "Mon 09:05 PM".
     */
    static String formatTimestamp(long date) {
        Date now = new Date();
        Date then = new Date(date);
        String result;
        if (now.getDate() != then.getDate()) {
            synchronized (dayTimeFormat) {
                result = dayTimeFormat.format(then);
            }
        } else {
            synchronized (timeFormat) {
                result = timeFormat.format(then);
            }
        }
        return result;
    }

    /**
     * Builds the item layout that the service fills in asynchronously and pushes once its pipeline
     * terminates.
     */
    abstract RemoteViews createViews(Context context, AppWidgetManager appWidgetManager, int id);
    abstract boolean hasItems();
    /**
     * Base layout for createSampleViews, which adds the launch tap, tagline and arrow.
     */
    abstract RemoteViews createDefaultViews(Context context, AppWidgetManager appWidgetManager, int id);
    /**
     * Base layout for createLoadingViews, which attaches the launch intent to the logo.
     */
    abstract RemoteViews createLogoViews(Context context, AppWidgetManager appWidgetManager, int id);
    /**
     * Shows the sample layout used when there is no user, no items, or no network. A tap anywhere
     * on the widget launches the app. The action is made unique with the current time because
     * PendingIntent.getActivity with the same request code (0) and an equal intent would hand back
     * the existing PendingIntent with its old extras.
     */
    final RemoteViews createSampleViews(Context context, AppWidgetManager appWidgetManager, int id) {
        RemoteViews views = createDefaultViews(context, appWidgetManager, id);

        // Add click handler to launch the app
        Intent intent = new Intent(context, LaunchActivity.class);
        intent.setAction("launch" + System.currentTimeMillis());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        intent.putExtra("launch_from", "widget");
        // Widget usage Analytics
        int widgetSize = getWidgetSize(appWidgetManager, id);
        String widgetSizeStr = "medium";
        if (widgetSize == WidgetSize.SMALL) {
            widgetSizeStr = "small";
        } else if (widgetSize == WidgetSize.LARGE) {
            widgetSizeStr = "large";
        }
        intent.putExtra(FlipboardActivity.widgetTypeExtra, widgetSizeStr);
        intent.putExtra(FlipboardActivity.widgetTapTypeExtra, "sample");
        // Flags of 0 are enough because the time-based action already makes this intent distinct
        // from earlier ones.
        views.setOnClickPendingIntent(R.id.widget, PendingIntent.getActivity(context, 0, intent, 0));

        // Show the example text and arrow
        views.setViewVisibility(R.id.tagline, View.VISIBLE);
        views.setViewVisibility(R.id.tap_arrow, View.VISIBLE);

        return views;
    }

    /**
     * Shows the logo layout while items are being fetched. Only the logo gets a tap target; it
     * launches the app tagged with tap type "logo".
     */
    final RemoteViews createLoadingViews(Context context, AppWidgetManager appWidgetManager, int id) {
        RemoteViews views = createLogoViews(context, appWidgetManager, id);

        // Widget usage Analytics
        int widgetSize = getWidgetSize(appWidgetManager, id);
        String widgetSizeStr = "medium";
        if (widgetSize == WidgetSize.SMALL) {
            widgetSizeStr = "small";
        } else if (widgetSize == WidgetSize.LARGE) {
            widgetSizeStr = "large";
        }
        Intent intent = LaunchActivity.createIntent(context);
        intent.setAction("launch" + System.currentTimeMillis());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { id });
        intent.putExtra("launch_from", "widget");
        intent.putExtra(FlipboardActivity.widgetTypeExtra, widgetSizeStr);
        intent.putExtra(FlipboardActivity.widgetTapTypeExtra, "logo");

        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // On tablets the launched activity is asked to start at page index 1.
        if (FlipboardManager.getInstance().isTablet()) {
            intent.putExtra("extra_start_page_index", 1);
        }
        // Using the widget id as request code keeps each widget's logo PendingIntent separate.
        // FLAG_ONE_SHOT lets it fire only once.
        views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_ONE_SHOT));

        return views;
    }

    /**
     * Started service that performs one widget redraw per start command. Commands can overlap, and
     * runningCount tracks how many are still in flight so the service stops only after the last
     * one finishes.
     */
    public static class UpdateService extends Service {
        /**
         * Number of start commands not yet finished. It is read and written under the service's
         * monitor, and incremented in onStartCommand and decremented in notifyDone.
         */
        int runningCount;

        @Override
        public void onCreate() {
            log.debug("UpdateService.onCreate 0x%x", hashCode());
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Incremented before any work so the count cannot reach zero while this command is
            // still pending. The success path decrements it through the final observable's
            // doOnTerminate, and the catch path decrements it directly.
            synchronized (this) {
                runningCount++;
            }

            // A missing id reads as -1, and a missing selection as 0, which means redraw the
            // current item.
            int id = intent.getIntExtra("id", -1);
            String widgetClassName = intent.getStringExtra("widget");
            int itemSelection = intent.getIntExtra("item_selection", 0);// itemSelection initially 0

            try {
                // The subclass is rebuilt from its class name. A null or unknown name, or a failed
                // constructor, throws here and is handled by the catch, which logs and still calls
                // notifyDone.
                final FlipboardWidget widget = (FlipboardWidget)Class.forName(widgetClassName).newInstance();
                log.debug("UpdateService.onStartCommand, intent=%s, flags=%d, startId=%d, id=%d, count=%d, widget=%s", intent,
                        flags, startId, id, runningCount, widgetClassName);

                final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
                final FlipboardWidgetManager manager = FlipboardWidgetManager.getInstance();

                log.debug("updating: %d, %s", id, widget.getClass().getName());

                // Usage events are only recorded for chevron taps, tagged with the size bucket and
                // "next" or "previous"; plain redraws record nothing.
                if (itemSelection == 2 /* action_next_item */ || itemSelection == 1 /* action_previous_item */) {
                    int widgetSizeId = getWidgetSize(appWidgetManager, id);
                    String widgetSize = "medium";
                    if (widgetSizeId == WidgetSize.SMALL) {
                        widgetSize = "small";
                    } else if (widgetSizeId == WidgetSize.LARGE) {
                        widgetSize = "large";
                    }
                    String action = "next";
                    if (itemSelection == 1) {
                        action = "previous";
                    }

                    UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.widget)
                            .set(UsageEvent.CommonEventData.type, widgetSize)
                            .set(UsageEvent.CommonEventData.target_id, action)
                            .submit();
                }
                User user = FlipboardManager.getInstance().getCurrentUser();
                Observable<FlipboardWidgetManager.WidgetItem> observable;
                // Item content is shown only for a user with a valid uid and a real account; any
                // other user gets the sample layout.
                if (user.hasValidUid() && !user.hasNoFlipboardAccount()) {
                    final Section section = manager.getSection();
                    if (section != null) {
                        log.debug("section %s, items=%d", section, section.items.size());
                    }
                    // Branches on the manager's shared item list, not on the widget's own
                    // hasItems.
                    if (manager.hasItems()) {

                        FlipboardWidgetManager.WidgetItem widgetItem = null;
                        FlipboardWidgetManager.WidgetItem selectedItem;
                        if (manager.hasItems()) {
                            // Reads this widget's stored position in the shared list and the item
                            // there, which is the item to redraw when the selection is 0.
                            int currentPosition = manager.widgetValues.get(id);
                            widgetItem = manager.items.get(currentPosition);
                            FlipboardWidgetManager.LOG.debug("Getting Item %d for widget-%d: %s", currentPosition, id, widgetItem.item.getTitle());
                        }
                        if (widgetItem != null && itemSelection == 0) {
                            selectedItem = widgetItem;
                            // The current item is wrapped as is, without calling loadImages; the
                            // flatMap below still fetches its bitmaps.
                            observable = Observable.just(selectedItem);
                        } else {
                            switch (itemSelection) {
                                case 0:
                                    log.debug("onUpdateWidget wanted to use the current item when the current item was null");
                                    observable = null;
                                    break;

                                // Previous wraps from the first item to the last: position 0 in a
                                // list of 5 gives -1 and then 4.
                                case 1: //show previous item and cycle around to the end if needed
                                    if (!manager.items.isEmpty()) {
                                        int currentPosition = manager.widgetValues.get(id);
                                        int newPosition = currentPosition - 1;
                                        if (newPosition < 0) {
                                            newPosition = manager.items.size() - 1;
                                        }
                                        //Save the new position
                                        manager.widgetValues.put(id, newPosition);
                                        selectedItem = manager.items.get(newPosition);
                                        FlipboardWidgetManager.LOG.debug("Getting PREVIOUS Item at pos %d for widget-%d: %s", newPosition, id, selectedItem.item.getTitle());
                                        // Whatever loadImages emits passes through the same
                                        // flatMap that fills the views.
                                        observable = selectedItem.loadImages();
                                    } else {
                                        observable = Observable.empty();
                                    }
                                    break;

                                // Next wraps past the end: position 4 in a list of 5 gives 5, and
                                // 5 % 5 = 0. The modulo also folds any larger stored position,
                                // e.g. 7 becomes 8 and then 3.
                                case 2://Show next item and cycle around to the beginning if needed
                                    if (!manager.items.isEmpty()) {
                                        int currentPosition = manager.widgetValues.get(id);
                                        int newPosition = currentPosition + 1;
                                        if (newPosition >= manager.items.size()) {
                                            newPosition = newPosition % manager.items.size();
                                        }
                                        //Save the new position
                                        manager.widgetValues.put(id, newPosition);
                                        selectedItem = manager.items.get(newPosition);
                                        FlipboardWidgetManager.LOG.debug("Getting NEXT Item at pos %d for widget-%d: %s", newPosition, id, selectedItem.item.getTitle());
                                        observable = selectedItem.loadImages();
                                    } else {
                                        observable = Observable.empty();
                                    }
                                    break;
                                default:
                                    log.debug("onUpdateWidget:itemSelection was set to in invalid value: %d", itemSelection);
                                    observable = null;
                                    break;
                            }
                        }
                        // The views are created once here and then mutated by the map step for
                        // each emitted item. They are pushed in doOnTerminate, so the widget is
                        // updated whether the stream completes or errors. An empty stream pushes
                        // the layout from createViews without any item data.
                        if (observable != null) {
                            final Context context = this;
                            final int widgetId = id;
                            // Built before subscribing, so the size checks and intents below all
                            // act on this one RemoteViews object.
                            final RemoteViews views = widget.createViews(context, appWidgetManager, widgetId);
                            observable = observable
                                    .flatMap(new Func1<FlipboardWidgetManager.WidgetItem, Observable<FlipboardWidgetManager.WidgetItem>>() {
                                        @Override
                                        public Observable<FlipboardWidgetManager.WidgetItem> call(final FlipboardWidgetManager.WidgetItem widgetItem) {
                                            if (context == null) {
                                                return Observable.empty();
                                            }
                                            final FeedItem item = widgetItem.item;
                                            final FeedItem referrerItem = widgetItem.referrer;
                                            log.debug("setItem: %s", item != null && item.getId() != null ? item.getId() : "null");
                                            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
                                            // Loads the main image sized to the screen and the
                                            // avatar at 64x64. When there is no author image, a
                                            // single null stands in so zip can still emit a pair.
                                            // After 30 seconds, or on any load error, the pair
                                            // becomes two nulls and the item is drawn without
                                            // images.
                                            return Observable.zip(
                                                    ImageManager.createBuilder(context).load(widgetItem.imageUrl)
                                                            .loadBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels),
                                                    widgetItem.authorImageUrl != null
                                                            ? ImageManager.createBuilder(context).load(widgetItem.authorImageUrl).loadBitmap(64, 64)
                                                            : Observable.just((Bitmap) null),
                                                    new Func2<Bitmap, Bitmap, Bitmap[]>() {
                                                        @Override
                                                        public Bitmap[] call(Bitmap image, Bitmap avatar) {
                                                            return new Bitmap[]{image, avatar};
                                                        }
                                                    })
                                                    .timeout(30000L, TimeUnit.MILLISECONDS)
                                                    .onErrorReturn(new Func1<Throwable, Bitmap[]>() {
                                                        @Override
                                                        public Bitmap[] call(Throwable throwable) {
                                                            // Continue without images on failure or timeout
                                                            return new Bitmap[2];
                                                        }
                                                    })
                                                    .map(new Func1<Bitmap[], FlipboardWidgetManager.WidgetItem>() {
                                                        @Override
                                                        public FlipboardWidgetManager.WidgetItem call(Bitmap[] bitmaps) {
                                                            // Slot 0 is the main image and slot 1 is the avatar,
                                                            // in the order the zip function builds them.
                                                            Bitmap image = bitmaps[0];
                                                            Bitmap avatar = bitmaps[1];
                                                            // The flip button is only handled for non-small
                                                            // widgets. It is shown when the user has magazines
                                                            // and hidden otherwise; on small widgets its
                                                            // visibility is left as the layout sets it.
                                                            if (getWidgetSize(appWidgetManager, widgetId) != WidgetSize.SMALL) {
                                                                User currentUser = FlipboardManager.getInstance().getCurrentUser();
                                                                if (currentUser.getMagazines() != null && !currentUser.getMagazines().isEmpty()) {
                                                                    Intent shareIntent = new Intent(context, ShareActivity.class);
                                                                    shareIntent.putExtra(Intent.EXTRA_TEXT, item.getSourceURL());
                                                                    // The section id extra is added only when a section
                                                                    // was found.
                                                                    if (section != null) {
                                                                        shareIntent.putExtra("extra_section_id", section.tocSection.getRemoteid());
                                                                    }
                                                                    shareIntent.putExtra("flipboard.extra.navigating.from", "widget");
                                                                    shareIntent.putExtra("flipboard.extra.magazine.share.item.section.id", item.getSectionID());
                                                                    shareIntent.putExtra("flipboard.extra.magazine.share.item.partner.id", item.getPartnerID());
                                                                    views.setViewVisibility(R.id.flipit, View.VISIBLE);
                                                                    // ShareActivity intents carry no action, so they
                                                                    // compare equal across items. FLAG_UPDATE_CURRENT
                                                                    // replaces the extras of the existing PendingIntent,
                                                                    // which keeps the button pointing at the item
                                                                    // currently shown.
                                                                    views.setOnClickPendingIntent(R.id.flipit,
                                                                            PendingIntent.getActivity(context, 0, shareIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                                                                } else {
                                                                    views.setViewVisibility(R.id.flipit, View.GONE);
                                                                }
                                                            }
                                                            // A null title becomes "" so the previous item's
                                                            // title does not remain on screen.
                                                            views.setTextViewText(R.id.title, item.getTitle() == null ? "" : item.getTitle());
                                                            int widgetSizeId = getWidgetSize(appWidgetManager, widgetId);
                                                            if (widgetSizeId == WidgetSize.LARGE) {
                                                                // Only large widgets show the author list built from
                                                                // the section.
                                                                views.setTextViewText(R.id.list, buildAuthorsSummary(section, context));
                                                            }
                                                            String widgetSizeStr;
                                                            if (widgetSizeId == WidgetSize.SMALL) {
                                                                widgetSizeStr = "small";
                                                            } else if (widgetSizeId == WidgetSize.LARGE) {
                                                                widgetSizeStr = "large";
                                                            } else {
                                                                widgetSizeStr = "medium";
                                                            }
                                                            // With an image, the logo and chevrons get their
                                                            // selector drawables, the bitmap is set, and the
                                                            // logo launches the app. Without one, the image area
                                                            // is filled with dark gray and no logo tap target is
                                                            // set in this step.
                                                            if (image != null) {
                                                                int logo = widgetSizeId == WidgetSize.SMALL ? R.drawable.widget_logo_small_selector
                                                                        : R.drawable.widget_logo_selector;
                                                                views.setImageViewResource(R.id.logo, logo);
                                                                views.setImageViewResource(R.id.widget_chevron_next, R.drawable.widget_chevron_selector);
                                                                views.setImageViewResource(R.id.widget_chevron_previous, R.drawable.widget_chevron_previous_selector);
                                                                views.setImageViewBitmap(R.id.image, image);
                                                                Intent logoIntent = LaunchActivity.createIntent(context);
                                                                // The time-based action keeps this launch intent
                                                                // distinct, so getActivity with request code 0 and
                                                                // flags 0 does not reuse stale extras.
                                                                logoIntent.setAction("launch" + System.currentTimeMillis());
                                                                logoIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
                                                                logoIntent.putExtra("launch_from", "widget");
                                                                logoIntent.putExtra(FlipboardActivity.widgetTypeExtra, widgetSizeStr);
                                                                logoIntent.putExtra(FlipboardActivity.widgetTapTypeExtra, "logo");
                                                                logoIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                                                logoIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                if (FlipboardManager.getInstance().isTablet()) {
                                                                    logoIntent.putExtra("extra_start_page_index", 1);
                                                                }
                                                                views.setOnClickPendingIntent(R.id.logo, PendingIntent.getActivity(context, 0, logoIntent, 0));
                                                            } else {
                                                                log.debug("image not found: %s", image);
                                                                int logo = widgetSizeId == WidgetSize.SMALL ? R.drawable.widget_logo_small_selector
                                                                        : R.drawable.widget_logo_selector;
                                                                views.setImageViewResource(R.id.logo, logo);
                                                                views.setImageViewResource(R.id.image, R.color.gray_dark);
                                                            }
                                                            // Falls back to a profile icon when there is no
                                                            // author image or the load failed.
                                                            if (avatar != null) {
                                                                views.setImageViewBitmap(R.id.avatar, avatar);
                                                            } else {
                                                                views.setImageViewResource(R.id.avatar, R.drawable.icon_profile_down);
                                                            }
                                                            if (item.getAuthorDisplayName() != null) {
                                                                StringBuilder builder = new StringBuilder();
                                                                builder.append(item.getAuthorDisplayName());
                                                                if (item.getSourceURL() != null) {
                                                                    builder.append(", ");
                                                                    String domain = WebUtils.hostFromUrl(item.getSourceURL());
                                                                    builder.append(domain.startsWith("www.") ? domain.substring(4) : domain);
                                                                }
                                                                views.setTextViewText(R.id.author, builder.toString());
                                                                // The referrer row uses the "shared by" string with
                                                                // the referrer's display name, or its username if
                                                                // that is null, followed by ", " and its time. With
                                                                // neither name, only the time is shown. Without a
                                                                // referrer, the item's own time is shown instead.
                                                                if (referrerItem != null) {
                                                                    StringBuilder referrerBuilder = new StringBuilder();
                                                                    if (referrerItem.getAuthorDisplayName() != null) {
                                                                        referrerBuilder.append(Formatter.format(context.getString(R.string.shared_by_format),
                                                                                referrerItem.getAuthorDisplayName()));
                                                                    } else if (referrerItem.getAuthorUsername() != null) {
                                                                        referrerBuilder.append(Formatter.format(context.getString(R.string.shared_by_format),
                                                                                referrerItem.getAuthorUsername()));
                                                                    }
                                                                    if (referrerBuilder.length() > 0) {
                                                                        referrerBuilder.append(", ");
                                                                    }
                                                                    referrerBuilder.append(formatTimestamp(referrerItem.getDateCreated() * 1000L));
                                                                    views.setTextViewText(R.id.referrer, referrerBuilder.toString());
                                                                } else {
                                                                    views.setTextViewText(R.id.referrer, formatTimestamp(item.getDateCreated() * 1000L));
                                                                }
                                                            } else if (referrerItem != null) {
                                                                StringBuilder builder = new StringBuilder();
                                                                if (referrerItem.getAuthorDisplayName() != null) {
                                                                    builder.append(referrerItem.getAuthorDisplayName());
                                                                } else if (referrerItem.getAuthorUsername() != null) {
                                                                    builder.append(referrerItem.getAuthorUsername());
                                                                }
                                                                if (builder.length() > 0) {
                                                                    builder.append(", ");
                                                                }
                                                                builder.append(formatTimestamp(referrerItem.getDateCreated() * 1000L));
                                                                views.setTextViewText(R.id.referrer, builder.toString());
                                                                if (item.getTitle() != null && item.getTitle().equals(referrerItem.getText())) {
                                                                    widget.hasItems();
                                                                    views.setTextViewText(R.id.title, "");
                                                                    views.setTextViewText(R.id.author, item.getTitle());
                                                                } else if (referrerItem.getText() != null) {
                                                                    views.setTextViewText(R.id.author, referrerItem.getText());
                                                                } else {
                                                                    views.setTextViewText(R.id.author, "");
                                                                }
                                                            } else {
                                                                // Cleared so that text from a previously shown item
                                                                // does not remain.
                                                                views.setTextViewText(R.id.author, "");
                                                            }
                                                            // A tap on the widget body opens this item's detail
                                                            // screen. FLAG_CANCEL_CURRENT together with the
                                                            // unique action makes sure the PendingIntent carries
                                                            // this item's id.
                                                            Intent itemIntent = Navigator.createDetailIntent(context, item.getId(),
                                                                    section.tocSection.getRemoteid(), false, false, "widget");
                                                            itemIntent.setAction("launch" + System.currentTimeMillis());
                                                            itemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
                                                            itemIntent.putExtra("extra_opened_from_widget", true);
                                                            itemIntent.putExtra(FlipboardActivity.widgetTypeExtra, widgetSizeStr);
                                                            itemIntent.putExtra(FlipboardActivity.widgetTapTypeExtra, "main");
                                                            views.setOnClickPendingIntent(R.id.widget,
                                                                    PendingIntent.getActivity(context, 0, itemIntent, PendingIntent.FLAG_CANCEL_CURRENT));
                                                            // Chevron taps are broadcasts to the concrete
                                                            // provider class, which onReceive maps to selection
                                                            // 1 or 2. The widget id as request code keeps
                                                            // different widgets apart, and the two chevrons stay
                                                            // distinct from each other through their different
                                                            // actions.
                                                            Intent previousIntent = new Intent(context, widget.getClass());
                                                            previousIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
                                                            previousIntent.setAction("action_previous_item");
                                                            views.setOnClickPendingIntent(R.id.widget_chevron_previous,
                                                                    PendingIntent.getBroadcast(context, widgetId, previousIntent, PendingIntent.FLAG_ONE_SHOT));
                                                            Intent nextIntent = new Intent(context, widget.getClass());
                                                            nextIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetId });
                                                            nextIntent.setAction("action_next_item");
                                                            views.setOnClickPendingIntent(R.id.widget_chevron_next,
                                                                    PendingIntent.getBroadcast(context, widgetId, nextIntent, PendingIntent.FLAG_ONE_SHOT));
                                                            // The item is passed on unchanged; the emission only
                                                            // matters for reaching completion and termination.
                                                            return widgetItem;
                                                        }
                                                    });
                                        }
                                    })
                                    .doOnTerminate(new Action0() {
                                        @Override
                                        public void call() {
                                            // Runs once on completion or error, pushing whatever
                                            // the map step managed to set.
                                            appWidgetManager.updateAppWidget(widgetId, views);
                                        }
                                    });
                        } else {
                            log.debug("no item found: network=%s", FlipboardManager.getInstance().getNetworkManager().isConnected());
                        }
                        // With no current item, a connected device shows the loading layout and an
                        // offline one shows the sample layout. pendingRefresh records whether the
                        // device was offline.
                        if (widgetItem == null) {
                            // no current item, show loading or sample views
                            final RemoteViews views;
                            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                log.debug("creating loading views");
                                views = widget.createLoadingViews(this, appWidgetManager, id);
                            } else {
                                log.debug("creating sample views");
                                views = widget.createSampleViews(this, appWidgetManager, id);
                            }
                            appWidgetManager.updateAppWidget(id, views);
                            manager.pendingRefresh = !FlipboardManager.getInstance().getNetworkManager().isConnected();
                        }
                    } else {
                        log.debug("Widget updated but widget items not available");
                        final RemoteViews views;
                        // With no items, a chevron tap gets the loading layout and any other
                        // update gets the sample layout. This choice depends on the selection
                        // code, not on network state.
                        if (itemSelection == 2 || itemSelection == 1) {
                            log.debug("creating loading views");
                            views = widget.createLoadingViews(this, appWidgetManager, id);
                        } else {
                            log.debug("creating sample views");
                            views = widget.createSampleViews(this, appWidgetManager, id);
                        }
                        appWidgetManager.updateAppWidget(id, views);
                        manager.pendingRefresh = !FlipboardManager.getInstance().getNetworkManager().isConnected();
                        observable = null;
                    }
                } else {
                    log.debug("no user");
                    appWidgetManager.updateAppWidget(id, widget.createSampleViews(this, appWidgetManager, id));
                    observable = null;
                }
                log.debug("updated: %d, %s", id, widget.getClass().getName());
                // A null observable becomes an empty one so the same tail below runs on every
                // path; its doOnTerminate then calls notifyDone exactly once for this command.
                if (observable == null) {
                    observable = Observable.empty();
                }
                // observeOn moves downstream notifications, including the notifyDone hook, onto
                // the named scheduler. The earlier updateAppWidget hook sits upstream of it.
                final Observable<FlipboardWidgetManager.WidgetItem> finalObservable = observable
                        .observeOn(FlipboardManager.getInstance().getNetworkManager().getScheduler("Widget images"))
                        .doOnTerminate(new Action0() {
                            @Override
                            public void call() {
                                notifyDone();
                            }
                        });
                // The subscription is not kept. Errors reaching the end are only logged by this
                // subscriber, since the doOnTerminate hooks have already run.
                finalObservable.subscribe(new ErrorLoggingSubscriber<FlipboardWidgetManager.WidgetItem>());
            } catch (Throwable t) {
                FlipLog.MAIN.warnThrowable(t);
                notifyDone();
            }
            // START_NOT_STICKY means the system does not restart the service with a null intent
            // after its process is killed, so the intent read above comes from a real start
            // request.
            return START_NOT_STICKY;
        }

        /**
         * Posts the decrement through the app manager's post, under the same monitor as the
         * increment. The service stops only when the count reaches zero: with two overlapping
         * commands the count goes 2, 1, 0, and stopSelf runs only after the second finishes.
         */
        final void notifyDone() {
            log.debug("UpdateService.done, count=%d", runningCount);
            FlipboardManager.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    synchronized (UpdateService.this) {
                        if (--runningCount == 0) {
                            log.debug("UpdateService.done, stopping");
                            stopSelf();
                        }
                    }
                }
            });
        }

        @Override
        public IBinder onBind(Intent intent) {
            log.debug("UpdateService.onBind: %s", intent);
            return null;
        }

        @Override
        public void onDestroy() {
            log.debug("UpdateService.onDestroy 0x%x", hashCode());
        }
    }
}
