/*
 * Shared static helpers for push notifications. They provide a lazily created disk cache keyed by
 * notification id, titles and body lines built from grouped NotificationMessage lists, and usage
 * events for dropped or displayed groups. dismissNotification ties the cache and the system
 * notification together by removing the cached entry before cancelling the notification with the
 * same id.
 */
package flipboard.notifications;

import android.content.Context;

import flipboard.app.R;
import flipboard.base.SuggestionListTypeToken;
import flipboard.json.JsonSerializer;
import flipboard.model.NotificationMessage;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.cache.Cache;
import flipboard.toolbox.cache.DiskCache;
import flipboard.toolbox.usage.UsageEvent;

import java.util.ArrayList;
import java.util.List;

public final class NotificationHelper {
    /**
     * Holds the cache once getCache has created it; it stays null until then, so callers go
     * through getCache.
     */
    public static Cache cache;

    public static void dismissNotification(Context context, int id) {
        // The cache key for id 7 is "notification_7", the same key getCacheKey gives any other
        // caller.
        getCache().remove(getCacheKey(id));
        BaseNotification.cancel(context, id);
    }

    public static String getCacheKey(int id) {
        return "notification_" + id;
    }

    public static Cache getCache() {
        if (cache == null) {
            // Built on first use in the application's cache directory with JSON serialization, so
            // FlipboardManager must already be initialised.
            cache = new DiskCache(FlipboardManager.getInstance().appContext.getCacheDir(), new JsonSerializer());
        }
        return cache;
    }

    /**
     * Only categories 1, 2 and 5 produce a title; any other category returns null. One message
     * uses its own content text, two messages name both actors, and more name the first actor plus
     * a count, so three followers give the first name and 2.
     */
    public static String getTitle(Context context, int category, List<NotificationMessage> messages) {
        String title = null;
        switch (category) {
            case 1:
                switch (messages.size()) {
                    case 1:
                        title = messages.get(0).getContentText(context);
                        break;
                    case 2:
                        title = context.getString(R.string.notification_title_followed_two, messages.get(0).group
                                .actor.name, messages.get(1).group.actor.name);
                        break;
                    // An empty list also reaches this default branch, where get(0) throws
                    // IndexOutOfBoundsException.
                    default:
                        title = context.getString(R.string.notification_title_followed_multiple, messages.get(0).group
                                        .actor.name,
                                messages.size() - 1);
                        break;
                }
                break;
            case 2:
                switch (messages.size()) {
                    case 1:
                        title = messages.get(0).getContentText(context);
                        break;
                    case 2:
                        title = context.getString(R.string.notification_title_shared_two, messages.get(0).group.actor
                                        .name,
                                messages.get(1).group.actor.name);
                        break;
                    default:
                        title = context.getString(R.string.notification_title_shared_multiple,
                                messages.get(0).group.actor.name, messages.size() - 1);
                        break;
                }
                break;
            case 5:
                switch (messages.size()) {
                    case 1:
                        title = messages.get(0).getContentText(context);
                        break;
                    // Nothing is read from the list here, so an empty list is formatted as a count
                    // of 0.
                    default:
                        title = context.getString(R.string.number_new_notifications, messages.size());
                        break;
                }
                break;
        }
        return title;
    }

    public static String[] getContentTexts(Context context, List<NotificationMessage> messages) {
        // The result is parallel to messages: texts[i] is the content text of messages.get(i), and
        // an empty list gives an empty array.
        String[] texts = new String[messages.size()];

        for (int i = 0; i < messages.size(); i++) {
            texts[i] = messages.get(i).getContentText(context);
        }
        return texts;
    }

    /**
     * Records the push event id in the url field and the method in the type field, with the fixed
     * method value "dropped".
     */
    public static void trackDroppedNotification(String itemType, String pushEventId, String method) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "dropped")
                .set(UsageEvent.CommonEventData.url, pushEventId)
                .set(UsageEvent.CommonEventData.type, method)
                .set(UsageEvent.CommonEventData.item_type, itemType)
                .submit();
    }

    /**
     * Uses the same event action and category as a dropped notification, told apart by method
     * "display_group" and carrying the group size.
     */
    public static void trackDisplayGroup(int numberOfItems, String method) {
        UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
                .set(UsageEvent.CommonEventData.method, "display_group")
                .set(UsageEvent.CommonEventData.number_items, numberOfItems)
                .set(UsageEvent.CommonEventData.type, method)
                .submit();
    }

    /**
     * Empty subclass that fixes ArrayList<NotificationMessage> as its superclass's type argument,
     * which stays readable at runtime through the class's generic superclass.
     */
    public static final class NotificationListType extends SuggestionListTypeToken<ArrayList<NotificationMessage>> {

    }
}
