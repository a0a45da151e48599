/*
 * Wraps a help-desk SDK behind static calls. init must run once at app start before the others,
 * because it installs the SDK with credentials read from the settings file, falling back to string
 * resources. The show and chat calls post SDK tasks onto the activity's UI thread. The push calls
 * feed the device's push id and incoming pushes to the same SDK singleton.
 */
package flipboard.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;
import com.helpshift.support.SessionRegistry;
import com.helpshift.support.SupportFacade;

import flipboard.app.R;

import java.util.HashMap;

/**
 * Entry points into help and support, through the help-centre SDK (com.helpshift): the app's FAQs
 * of the help desk, and a conversation with support. The help desk's API key, domain and app id
 * are app settings (preferences helpdesk_api_key, helpdesk_domain, helpdesk_app_id, with the
 * built-in values as defaults).
 */
public final class HelpshiftHelper {

    private HelpshiftHelper() {
    }

    /** At the app's start: the SDK follows the app and is installed with the app's help desk. */
    public static void init(Application app) {
        // Each key falls back on its own: a setting missing from the file is replaced by the
        // resource of the same name, whatever the other keys hold.
        SharedPreferences settings = app.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE);
        SupportFacade sdk = SupportFacade.FacadeHolder.getInstance();
        sdk.initialize(app);
        sdk.install(app, settings.getString("helpdesk_api_key", app.getString(R.string.helpdesk_api_key)),
                settings.getString("helpdesk_domain", app.getString(R.string.helpdesk_domain)),
                settings.getString("helpdesk_app_id", app.getString(R.string.helpdesk_app_id)), new HashMap<String, Object>());
    }

    /** Opens the help centre: the FAQ sections. */
    public static void showHelpCenter(Activity activity) {
        // runOnUiThread runs the task at once when already on the UI thread and posts it
        // otherwise; the empty map passes no extra options.
        activity.runOnUiThread(new SupportFacade.ShowFaqsTask(activity, new HashMap()));
    }

    /** Opens the help centre at one help section. */
    public static void showHelpCenterWithQuery(Activity activity, String helpSectionId) {
        activity.runOnUiThread(new SupportFacade.ShowFaqSectionTask(activity, helpSectionId, new HashMap()));
    }

    /** A conversation with support; navFrom (where the user came from) goes with it as meta data. */
    public static void openChat(Activity activity, String navFrom) {
        HashMap<String, Object> meta = new HashMap<String, Object>();
        // navFrom is passed as given under this key; HashMap also accepts a null value.
        meta.put("nav_from", navFrom);
        activity.runOnUiThread(new SupportFacade.ShowConversationTask(activity, meta));
    }

    /** The device got a push token: the help desk gets it for its replies' pushes. */
    public static void sendRegisteredBroadcast(Context context) {
        // The registration id is read at the moment of the call, so call this after push
        // registration has produced one.
        SessionRegistry.registerDeviceToken(context, GCMRegistrar.getRegistrationId(context));
    }

    /**
     * Takes the pushes of the help desk (origin "helpshift") to the SDK. Returns whether the push
     * was one of them.
     */
    public static boolean handlePushMessage(Context context, Intent intent) {
        // The comparison starts from the constant, so an intent without the origin extra is simply
        // not the help desk's and returns false.
        if (!"helpshift".equals(intent.getStringExtra("origin"))) {
            return false;
        }
        SupportFacade.FacadeHolder.getInstance().handleNotification(context, intent);
        return true;
    }
}
