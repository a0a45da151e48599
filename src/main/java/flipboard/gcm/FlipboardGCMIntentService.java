/*
 * Receives GCM push events: registration IDs are handed to the push handler to be recorded on the
 * server, and each incoming message is parsed from intent extras, logged as a usage event,
 * filtered, and shown as an Android notification. A message is displayed only if it has content
 * text and either matches the current user's uid or asks for the uid to be ignored. Messages of a
 * known group type, and messages with no action URL, are merged with earlier messages kept in
 * NotificationHelper's cache under a per-kind key, so repeated pushes become one grouped
 * notification. The updated list is written back to that cache after the notification is shown.
 */
package flipboard.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import flipboard.experiments.ExperimentTracker;
import flipboard.model.NotificationMessage;
import flipboard.notifications.BaseNotification;
import flipboard.notifications.ClearNotificationReceiver;
import flipboard.notifications.DelayedNotification;
import flipboard.notifications.GroupedNotification;
import flipboard.notifications.NotificationHelper;
import flipboard.notifications.OptionalImageNotification;
import flipboard.notifications.UrlImageNotification;
import flipboard.service.ConfigAccess;
import flipboard.service.FlipboardManager;
import flipboard.service.User;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.FlipLog;
import flipboard.util.HelpshiftHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class FlipboardGCMIntentService extends com.google.android.gcm.GCMBaseIntentService {
	public static FlipLog log = FlipLog.getLogger("gcm");

    public FlipboardGCMIntentService() {
        // The GCM sender ID is read from the config setting when the service is constructed.
        super(ConfigAccess.getConfigSetting().GoogleNotificationSenderID);
    }

    @Override
	protected final void onRegistered(String registrationId) {
        log.info("Device registered: %s", registrationId);

        // Only a non-empty ID is passed on. The server registration runs on the io scheduler, so
        // the Helpshift broadcast below may go out before it completes.
        if (registrationId != null && registrationId.length() > 0) {
            GcmPushHandler handler = GcmPushHandler.getInstance();
            // getInstance returns null unless the manager's push handler is a GcmPushHandler; in
            // that case only the Helpshift broadcast happens.
            if (handler != null) {
                handler.registerTokenOnServer(registrationId, FlipboardManager.getInstance().getCurrentUser());
            }
            HelpshiftHelper.sendRegisteredBroadcast(this);
        }
	}

	@Override
	protected final void onUnregistered(String registrationId) {
        log.info("Device unregistered: %s", registrationId);

	}

	@Override
	protected final void onMessage(Context context, Intent intent) {
        // Pushes that Helpshift claims are consumed here and are never parsed or shown.
        if (HelpshiftHelper.handlePushMessage(this, intent)) {
            return;
        }

		NotificationMessage message = parseMessage(intent);
		log.info("Received message (uid=%s): %s [%s]", message.uid, message, message.actionURL);
		String action_url = message.actionURL;
		String usage_event_type = message.usage_event_type;

		// The received event is submitted before any filtering, so messages dropped below are
		// still counted as received.
		UsageEvent.create(UsageEvent.EventAction.system_notification, UsageEvent.EventCategory.push_message)
            .set(UsageEvent.CommonEventData.method, "received")
            .set(UsageEvent.CommonEventData.url, action_url)
            .set(UsageEvent.CommonEventData.type, usage_event_type)
		    .submit();

        // Messages from muted actors are dropped before the uid check and tracked with the reason
        // "muted".
        if (message.group.actor != null && message.group.actor.isMuted()) {
            NotificationHelper.trackDroppedNotification("muted", message.actionURL, message.usage_event_type);
            return;
        }

		User user = FlipboardManager.getInstance().getCurrentUser();

		// The value is matched case-insensitively, so "TRUE" ignores the uid, while a missing
		// value or any other value keeps the uid check.
		boolean ignoreUid = message.ignoreUid != null && message.ignoreUid.equalsIgnoreCase("true");

		//
		// Only show a message addressed to the current user, unless the message asks for its uid to be ignored.
		//
		boolean canDisplayMessage = !TextUtils.isEmpty(message.getContentText(context)) &&
                (ignoreUid || message.uid != null && message.uid.equals(user.uid));
		if (!canDisplayMessage) {
            // Empty content text is checked first, so a message with no text and a wrong uid is
            // tracked as "no message".
            NotificationHelper.trackDroppedNotification(TextUtils.isEmpty(message.getContentText(context)) ? "no message" : "bad uid", message.actionURL, message.usage_event_type);

            FlipLog.MAIN.warn("unable to display notification: (uid=%s): %s [%s]", message.uid, message, message.actionURL);
			return;
		}

        // The client experiment is set only when both the experiment id and the cell id are
        // present.
        if (message.flab_experiment_id != null && message.flab_cell_id != null) {
            ExperimentTracker.setClientExperiment(message.flab_experiment_id, message.flab_cell_id);
        }

        Bundle extras = new Bundle();
        // timeReceived and the optional url, type and service message id travel with the
        // notification. The url is stored whenever it is non-null, while type and id are skipped
        // when empty.
        extras.putLong("timeReceived", System.currentTimeMillis());
        if (message.actionURL != null) {
            extras.putString(UsageEvent.CommonEventData.url.toString(), message.actionURL);
        }
        if (!TextUtils.isEmpty(message.usage_event_type)) {
            extras.putString(UsageEvent.CommonEventData.type.toString(), message.usage_event_type);
        }
        if (!TextUtils.isEmpty(message.serviceMsgId)) {
            extras.putString("service_msg_id", message.serviceMsgId);
        }

        // Picks the cache bucket: followedYou maps to 1 and sharedWithYou to 2, any other known
        // type stays 0, and unknown types share the catch-all 5. These keys are also the first
        // constructor argument of the notifications built from the cached lists, while standalone
        // URL notifications get BaseNotification.defaultPriority, incremented per message.
        int cacheKey = 0;
        if (message.isOfKnownType()) {
            switch (message.group.type) {
                case "followedYou":
                    cacheKey = 1;
                    break;
                case "sharedWithYou":
                    cacheKey = 2;
                    break;
            }
        } else {
            // catch all
            cacheKey = 5;
        }

        Type type = new NotificationHelper.NotificationListType().getType();
        // A cache miss yields a fresh empty list, so the first message of a kind starts a group of
        // one.
        List<NotificationMessage> notificationMessages = NotificationHelper.getCache()
                .get(NotificationHelper.getCacheKey(cacheKey), type);
        if (notificationMessages == null) {
            notificationMessages = new ArrayList<>();
        }

        BaseNotification notification;

        if (message.isOfKnownType()) {
            String largeIconUrl = null;
            // Known types always join their bucket's list. With one entry, the actor's image
            // becomes the large icon; with more, the type extra is replaced by the group type and
            // the group display is tracked.
            notificationMessages.add(message);

            // Get large icon only when we have one notification
            if (notificationMessages.size() == 1) {
                largeIconUrl = message.group.actor.image;
            } else {
                extras.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                NotificationHelper.trackDisplayGroup(notificationMessages.size(), message.group.type);

            }
            // Example: a third followedYou message makes the list size 3, so number_items is 3 and
            // the title and lines are built from all three messages.
            extras.putInt(UsageEvent.CommonEventData.number_items.toString(), notificationMessages.size());

            String title = NotificationHelper.getTitle(context, cacheKey, notificationMessages);
            String[] lines = NotificationHelper.getContentTexts(context, notificationMessages);

            notification = new GroupedNotification(
                    cacheKey,
                    message.actionURL,
                    largeIconUrl,
                    title,
                    lines,
                    extras
            );
        } else if (!TextUtils.isEmpty(message.actionURL)) {
            // Unknown types with an action URL are shown on their own and are not added to the
            // cached list. A largeImage selects the URL image notification; otherwise the small
            // image is optional.
            if (message.largeImage != null) {
                notification = new UrlImageNotification(BaseNotification.defaultPriority++,
                        message.getContentTitle(context),
                        message.getContentText(context),
                        message.actionURL,
                        message.largeImage,
                        message.dateSent,
                        extras);
            } else {
                notification = new OptionalImageNotification(BaseNotification.defaultPriority++,
                        message.getContentTitle(context),
                        message.getContentText(context),
                        message.actionURL,
                        message.smallImage,
                        message.dateSent,
                        extras);
            }

            // A positive expireAt wraps the notification in a DelayedNotification. parseMessage
            // sets 0 when the extra is missing or cannot be parsed, which skips the wrap.
            if (message.expireAt > 0) {
                notification = new DelayedNotification(notification, message.expireAt);
            }
        } else {
            // Unknown types without an action URL accumulate under key 5. The first is shown
            // singly, with the bucket title as its text; later ones are shown as a grouped
            // notification of all cached lines.
            notificationMessages.add(message);
            extras.putInt(UsageEvent.CommonEventData.number_items.toString(), notificationMessages.size());
            if (notificationMessages.size() == 1) {
                if (message.largeImage != null) {
                    notification = new UrlImageNotification(cacheKey,
                            message.getContentTitle(context),
                            NotificationHelper.getTitle(context, cacheKey, notificationMessages),
                            message.actionURL,
                            message.largeImage,
                            message.dateSent,
                            extras);
                } else {
                    notification = new OptionalImageNotification(cacheKey,
                            message.getContentTitle(context),
                            NotificationHelper.getTitle(context, cacheKey, notificationMessages),
                            message.actionURL,
                            message.smallImage,
                            message.dateSent,
                            extras);
                }
            } else {
                String[] lines = NotificationHelper.getContentTexts(context, notificationMessages);
                notification = new GroupedNotification(cacheKey,
                        message.actionURL,
                        NotificationHelper.getTitle(context, cacheKey, notificationMessages),
                        lines,
                        extras);
                extras.putString(UsageEvent.CommonEventData.type.toString(), message.group.type);
                NotificationHelper.trackDisplayGroup(notificationMessages.size(), message.group.type);
            }
        }

        Intent deleteIntent = new Intent(context, ClearNotificationReceiver.class);
        // The delete intent carries the notification id in extra_clear_id for
        // ClearNotificationReceiver.
        deleteIntent.putExtra("extra_clear_id", notification.notificationId);
        // The request code is the notification id, so FLAG_CANCEL_CURRENT replaces only an earlier
        // pending intent for the same notification id.
        notification.deleteIntent = PendingIntent.getBroadcast(context, notification.notificationId, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        notification.show(context);

        // The list is written back after showing, so the next message of the same kind sees this
        // one. In the standalone URL branch the list is stored unchanged.
        NotificationHelper.cache.put(NotificationHelper.getCacheKey(cacheKey), notificationMessages);
    }

    @Override
	public final void onError(String errorId) {
        log.warn("Received error: " + errorId);
	}

	@Override
	protected final boolean onRecoverableError(Context context, String errorId) {
		// log message
        log.warn("Received recoverable error: " + errorId);
		// This only logs; the retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}
	
	/**
	 * Builds the message from string extras; absent extras leave the string fields null.
	 */
	private static NotificationMessage parseMessage(Intent intent) {
		NotificationMessage message = new NotificationMessage();
		message.uid = intent.getStringExtra("uid");
		message.title = intent.getStringExtra("title");
		message.alert = intent.getStringExtra("alert");
		message.actionURL = intent.getStringExtra("actionURL");
		message.ignoreUid = intent.getStringExtra("ignoreUid");
		message.smallImage = intent.getStringExtra("smallImage");
		message.largeImage = intent.getStringExtra("largeImage");

		try {
			// Long.parseLong throws NumberFormatException both for a missing extra (null) and for
			// non-numeric text, so either case logs and falls back to 0.
			message.dateSent = Long.parseLong(intent.getStringExtra("dateSent"));
		} catch (NumberFormatException e) {
            FlipLog.MAIN.warnThrowable(e);
            message.dateSent = 0L;
		}

		message.usage_event_type = intent.getStringExtra("usage_event_type");
		message.flab_cell_id = intent.getStringExtra("flab_cell_id");
		message.flab_experiment_id = intent.getStringExtra("flab_experiment_id");

        try {
            message.expireAt = Long.parseLong(intent.getStringExtra("expireAt"));
        } catch (NumberFormatException e) {
            FlipLog.MAIN.warnThrowable(e);
            message.expireAt = 0L;
        }

        // group is a JSON string. It replaces message.group only when it parses to a non-null
        // object; otherwise the field is left as NotificationMessage initialised it.
        String groupContents = intent.getStringExtra("group");
        if (groupContents != null) {
            NotificationMessage.Group group = flipboard.base.JsonHelper.fromJson(groupContents, NotificationMessage.Group.class);
            if (group != null) {
                message.group = group;
            }
        }

		return message;
	}

}
