/*
 * Holds the static entry points the app calls to set up and open the help centre. initialize and
 * install store the app context first, because the other calls and AppContext's settings read it
 * from ContextProvider. install also writes the help desk's settings to the shared-preferences
 * file and reloads them into the running storage. The show methods start SupportActivity with
 * extras that name the screen and, when given, a copy of the caller's meta map. handleNotification
 * refreshes the conversations and posts the notification on the main thread when the refresh
 * answers. prepareConfig and toBundle turn a config map into the arguments for a FAQ screen.
 */
package com.helpshift.support;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.helpshift.app.Settings2;
import com.helpshift.storage.Storage;
import com.helpshift.util.ContextProvider;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Entry points of the help centre session: SupportFacade hands the app's calls on to these.
 */
public final class SessionRegistry {

    /**
     * The help session of this run. Handlers keep the one they were made in; nothing is asked of it.
     */
    public static final class SessionHandle {
    }

    /**
     * One handle for the whole process, returned by getSession.
     */
    private static final SessionHandle session = new SessionHandle();

    /** Meta data sent with each new conversation (setCustomMeta). */
    static final HashMap<String, String> customMeta = new HashMap<String, String>();

    /**
     * The settings of setConfig: when the user may contact support (SupportAvailability), one of
     * ALWAYS, NEVER, RELAXED (after a FAQ was seen) and STRICT (only with an email).
     */
    public static class SupportConfigBase {
        /**
         * Boxed values; enableContactUs holds one of them, and setConfig passes it on unchanged.
         */
        public static final Integer ALWAYS = 0;
        public static final Integer NEVER = 1;
        public static final Integer RELAXED = 2;
        public static final Integer STRICT = 3;

        /**
         * A config left at its default allows contact at all times.
         */
        public Integer enableContactUs = ALWAYS;
    }

    /** The help centre learns the app: it keeps its context and follows its activities. */
    public static void initialize(Application app) {
        // The context is set first, so that anything built from ContextProvider later, such as
        // AppContext's settings, finds it.
        ContextProvider.setContext(app);
        app.registerActivityLifecycleCallbacks(LifecycleTracker.getInstance());
    }

    /**
     * Keeps the app's help desk: its API key, its domain (the host, with http:// or https:// in
     * front for a scheme of its own) and app id, and the flags of config ("disableAnimations",
     * "enableDefaultAnimations"); the help desk's calls go there from now on.
     */
    public static void install(Application app, String apiKey, String domain, String appId, Map<String, Object> config) {
        // install also works without initialize, because it sets the context itself.
        ContextProvider.setContext(app);
        String scheme = "https://";
        String host = domain;
        int schemeEnd = domain.indexOf("://");
        if (schemeEnd >= 0) {
            scheme = domain.substring(0, schemeEnd + 3);
            host = domain.substring(schemeEnd + 3);
        }
        // Uses the same file and keys that Settings2 and InstallStore read: "domain" holds the
        // host alone and "scheme" holds the prefix that ApiConfig.getBaseUrl returns. A config
        // flag counts only when its value is Boolean.TRUE, so a string "true" or a null config
        // stores false. commit finishes the write before returning, so the reload below sees these
        // values.
        app.getSharedPreferences("HSJsonData", Context.MODE_PRIVATE).edit()
                .putString("apiKey", apiKey)
                .putString("appId", appId)
                .putString("domain", host)
                .putString("scheme", scheme)
                .putBoolean("disableAnimations", config != null && Boolean.TRUE.equals(config.get("disableAnimations")))
                .putBoolean("enableDefaultAnimations", config != null && Boolean.TRUE.equals(config.get("enableDefaultAnimations")))
                .commit();
        // Reloads the running install from the file just written, so API calls go to the new host
        // and scheme straight away rather than after a restart.
        Storage.StorageHolder.getInstance().install.load(new Settings2(app));
        // The settings of this one session are handed to the fields below, so they all share one
        // instance.
        SupportSession installed = new SupportSession(app);
        SupportSession.failedCalls = installed.settings;
        SupportAvailability.storage = installed;
        SupportAvailability.settings = installed.settings;
        SearchIndex.init();
    }

    public static void setConfig(SupportConfigBase config) {
        // Only the contact-us setting is taken. Because the field is static, it replaces the
        // current state for the whole process.
        SupportAvailability.currentState = config.enableContactUs;
    }

    public static void setLanguage(String language) {
        // Needs the context from initialize or install, because it reads it from ContextProvider.
        new SupportSession(ContextProvider.getContext()).settings.setSdkLanguage(language);
    }

    public static void setCustomMeta(String key, String value) {
        // Keys and values are kept as given, and putting a key again replaces its value. The map
        // is static, so it is shared by every caller in the process.
        customMeta.put(key, value);
    }

    /** The device's push token goes to the help desk, which pushes support's replies to it. */
    public static void registerDeviceToken(Context context, String token) {
        // A null or empty token is ignored, since TextUtils.isEmpty covers both.
        if (!TextUtils.isEmpty(token)) {
            new SupportSession(context).registerDeviceToken(token);
        }
    }

    /** The FAQ sections. */
    public static void showFAQs(Activity activity, Map meta) {
        // support_mode 0 opens the FAQ sections. The section and single-question screens use 2 and
        // 3, and the conversation screen is chosen by the conversation extra instead.
        activity.startActivity(supportIntent(activity, meta).putExtra("support_mode", 0));
    }

    /** One FAQ section's questions. */
    public static void showFAQSection(Activity activity, String publicId, Map meta) {
        // Mode 2, with the section's publish id under sectionPublishId.
        activity.startActivity(supportIntent(activity, meta).putExtra("support_mode", 2).putExtra("sectionPublishId", publicId));
    }

    /** One question alone. */
    public static void showSingleFAQ(Context context, String publicId) {
        Intent intent = supportIntent(context, null).putExtra("support_mode", 3).putExtra("questionPublishId", publicId);
        // Starting an activity from a context that is not an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so a service or application context can open the question too.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** The user's conversation with support. */
    public static void showConversation(Activity activity, Map meta) {
        // No support_mode is set here; the conversation extra picks the screen.
        activity.startActivity(supportIntent(activity, meta).putExtra("conversation", true));
    }

    private static Intent supportIntent(Context context, Map meta) {
        // Every screen opens in SupportActivity, and the extras decide which one.
        Intent intent = new Intent(context, SupportActivity.class);
        if (meta != null) {
            // The meta map is copied into a HashMap, which is Serializable, so any Map the caller
            // passes can travel in the intent. Keys the caller adds later don't reach the copy.
            intent.putExtra("meta", new HashMap(meta));
        }
        return intent;
    }

    /**
     * A push of the help desk (support answered in a conversation): the conversations are fetched
     * again, and a notification with the push's text opens the conversation.
     */
    public static void handleNotification(final Context context, Intent intent) {
        // Read now into final locals because the handler runs later.
        final String alert = intent.getStringExtra("alert");
        // The notification id and request code come from the issue id, so pushes for the same
        // issue replace one notification and different issues get their own. With no issue_id the
        // key is "hsnull", shared by all such pushes.
        final int id = ("hs" + intent.getStringExtra("issue_id")).hashCode();
        // The handler is bound to the main looper, so the notification is built on the main thread
        // once the refresh sends its message, whatever thread the refresh ran on.
        new SupportSession(context).refreshConversations(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // NEW_TASK is needed because the notification starts the activity from outside any
                // task of the app.
                Intent open = supportIntent(context, null).putExtra("conversation", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Uses the "helpdesk" channel created below. An empty alert falls back to the
                // hs__new_reply string. FLAG_UPDATE_CURRENT puts this intent's extras into an
                // existing pending intent with the same id, and FLAG_IMMUTABLE stops others from
                // changing it.
                NotificationCompat.Builder notification = new NotificationCompat.Builder(context, "helpdesk")
                        .setSmallIcon(context.getApplicationInfo().icon)
                        .setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
                        .setContentText(TextUtils.isEmpty(alert) ? context.getString(com.helpshift.R.string.hs__new_reply) : alert)
                        .setAutoCancel(true)
                        .setContentIntent(PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Channels exist from Android O onward. Creating one that already exists only
                // updates its name, so this can run for every notification.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    manager.createNotificationChannel(new android.app.NotificationChannel("helpdesk",
                            context.getString(com.helpshift.R.string.hs__conversation_info_header), NotificationManager.IMPORTANCE_DEFAULT));
                }
                // Posting with the same id replaces the earlier notification for that issue.
                manager.notify(id, notification.build());
            }
        }, null);
    }

    public static SessionHandle getSession() {
        return session;
    }

    /**
     * The config a FAQ screen is opened with: the given one without empty entries and without the
     * custom contact-us flows, which travel beside the arguments, not in them.
     */
    public static HashMap prepareConfig(HashMap config) {
        // A new map is returned, so the caller's config is not changed; a null config gives an
        // empty map, never null.
        HashMap prepared = new HashMap();
        if (config != null) {
            for (Object o : config.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                // Example: {a=1, b=null, customContactUsFlows=[...]} gives {a=1}.
                if (entry.getValue() != null && !"customContactUsFlows".equals(entry.getKey())) {
                    prepared.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return prepared;
    }

    /**
     * Fragment arguments from a config map. Entries with a key that is not a string, a null value,
     * or a value a bundle cannot carry (collections such as the contact-us flows) are left out.
     */
    public static Bundle toBundle(HashMap config) {
        Bundle args = new Bundle();
        // A null config gives empty arguments, not null.
        if (config == null) {
            return args;
        }
        for (Object o : config.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            // Bundle keys are strings, so other keys are skipped rather than converted.
            if (!(entry.getKey() instanceof String)) {
                continue;
            }
            String key = (String) entry.getKey();
            Object value = entry.getValue();
            // The order of the checks matters. String, the boxed numbers and String[] are all
            // Serializable, and a Bundle is also Parcelable, so each would otherwise fall to a
            // later branch.
            if (value instanceof String) {
                args.putString(key, (String) value);
            } else if (value instanceof Boolean) {
                args.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                args.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                args.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                args.putDouble(key, (Double) value);
            } else if (value instanceof Float) {
                args.putFloat(key, (Float) value);
            } else if (value instanceof String[]) {
                args.putStringArray(key, (String[]) value);
            } else if (value instanceof Bundle) {
                args.putBundle(key, (Bundle) value);
            } else if (value instanceof Parcelable) {
                args.putParcelable(key, (Parcelable) value);
            } else if (value instanceof Map) {
                // Any Map is copied into a HashMap so it can be put as Serializable. The copy is
                // shallow, so its values must be serializable for the bundle to be written.
                args.putSerializable(key, new HashMap((Map) value));
            } else if (value instanceof Serializable && !(value instanceof Collection)) {
                // Collections, such as a List of flows, are Serializable but left out. Types with
                // no branch of their own, a Short or a Character for instance, reach this one.
                args.putSerializable(key, (Serializable) value);
            }
        }
        return args;
    }
}
