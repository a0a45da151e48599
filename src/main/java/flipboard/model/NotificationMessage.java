/*
 * Models a push notification message and builds the title and body text for an Android
 * notification. Known group types get localized text naming the actor, and any other message falls
 * back to its alert text.
 */
package flipboard.model;

import android.content.Context;
import android.text.TextUtils;

import flipboard.app.R;
import flipboard.base.BaseModel;
import flipboard.service.FlipboardManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;

public class NotificationMessage extends BaseModel {

    public String uid;
    public String alert;
    public String largeImage;
    public String smallImage;
    public String actionURL;
    public long expireAt;
    public long dateSent;
    public String ignoreUid;
    public String title;
    public String serviceMsgId;
    public String usage_event_type;
    public String flab_experiment_id;
    public String flab_cell_id;

    public Group group = new Group();

    public static class Group {
        public String type;
        public Actor actor;

        public static class Actor {
            public long uid;
            public String image;
            public String name;

            /**
             * Converts the numeric uid to a string before checking it against the current user's
             * muted authors.
             */
            public boolean isMuted() {
                return FlipboardManager.getInstance().getCurrentUser().isAuthorMuted(String.valueOf(uid));
            }
        }

        public static final String GROUP_TYPE_FOLLOWED = "followedYou";
        public static final String GROUP_TYPE_SHARED = "sharedWithYou";

        @Retention(RetentionPolicy.SOURCE)
        public @interface GroupType {}
    }

    /**
     * Get the title to include in the Android notification
     */
    public String getContentTitle(Context context) {
        // Uses the app title when title is null or empty.
        if (TextUtils.isEmpty(title)) {
            return context.getString(R.string.flipboard_app_title);
        } else {
            return title;
        }
    }

    /**
     * Get the text to include in the Android notification, based on known notification types.
     */
    public String getContentText(Context context) {
        String text = null;
        // This check also keeps a null group.type out of the switch, since switching on a null
        // String throws a NullPointerException.
        if (isOfKnownType()) {
            switch (group.type) {
                case Group.GROUP_TYPE_FOLLOWED:
                    // Both known types format the actor's name into a localized string, so
                    // group.actor must be set for them.
                    text = context.getString(R.string.notification_title_followed, group.actor.name);
                    break;
                case Group.GROUP_TYPE_SHARED:
                    text = context.getString(R.string.notification_title_shared, group.actor.name);
                    break;
            }
        } else {
            // Unknown types return alert as is, and it may be null.
            text = alert;
        }

        return text;
    }

    public boolean isOfKnownType() {
        // The list holds no null, so a null type returns false.
        return Arrays.asList(Group.GROUP_TYPE_FOLLOWED, Group.GROUP_TYPE_SHARED).contains(group.type);
    }
}
