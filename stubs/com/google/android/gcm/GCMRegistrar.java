// Stand-in for the old GCM client library's com.google.android.gcm.GCMRegistrar (gcm.jar), which no
// registry serves. The registrar keeps its state (registration id, "registered on server" flag and
// its lifespan) in the app's preferences, as the client library does. The GCM service is played
// here as a device's would answer: asked to register, it hands the app a new registration id
// through the REGISTRATION broadcast; asked to unregister, it answers "unregistered" the same way.
package com.google.android.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public final class GCMRegistrar {
    private static final String TAG = "GCMRegistrar";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";
    private static final String PROPERTY_ON_SERVER = "onServer";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTime";
    private static final String PROPERTY_ON_SERVER_LIFESPAN = "onServerLifeSpan";
    private static final String PROPERTY_BACKOFF = "backoff";
    private static final int DEFAULT_BACKOFF_MS = 3000;
    /** Default lifespan of the "registered on server" flag: one week. */
    private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 1000L * 3600 * 24 * 7;

    private GCMRegistrar() {
    }

    /**
     * The device supports GCM: the stand-in's service answers registrations.
     */
    public static void checkDevice(Context context) {
    }

    /**
     * Checks that the app declares the permission GCM messages need.
     */
    public static void checkManifest(Context context) {
        String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
        // This stub only asks whether the permission is granted; gcm.jar checks through the
        // package manager that the app defines it, and also checks the app's GCM receivers.
        if (context.checkCallingOrSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
    }

    /**
     * Asks the GCM service for a registration id; it answers with a new one for these senders.
     */
    public static void internalRegister(Context context, String... senderIds) {
        Log.i(TAG, "registering for senders " + java.util.Arrays.toString(senderIds));
        reply(context, "registration_id", "APA91b" + java.util.UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * Asks the GCM service to forget the registration; it confirms through onUnregistered.
     */
    public static void unregister(Context context) {
        reply(context, "unregistered", context.getPackageName());
    }

    /** The GCM service's answer: a REGISTRATION broadcast to the app's GCM receiver. */
    private static void reply(Context context, String extra, String value) {
        context.sendBroadcast(new android.content.Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK)
                .setPackage(context.getPackageName()).putExtra(extra, value));
    }

    /**
     * The stored registration id, or "" when the device isn't registered.
     */
    public static String getRegistrationId(Context context) {
        // This stub returns the stored id as it is; gcm.jar also returns "" once the app's version
        // code differs from the one saved at registration, so that the app registers again.
        return getPreferences(context).getString(PROPERTY_REG_ID, "");
    }

    public static void resetBackoff(Context context) {
        getPreferences(context).edit().putInt(PROPERTY_BACKOFF, DEFAULT_BACKOFF_MS).apply();
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        long lifespan = getPreferences(context).getLong(PROPERTY_ON_SERVER_LIFESPAN, DEFAULT_ON_SERVER_LIFESPAN_MS);
        getPreferences(context).edit()
                .putBoolean(PROPERTY_ON_SERVER, flag)
                .putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, System.currentTimeMillis() + lifespan)
                .apply();
    }

    /**
     * Whether the server was told about the registration id, and that flag hasn't expired.
     */
    public static boolean isRegisteredOnServer(Context context) {
        SharedPreferences prefs = getPreferences(context);
        boolean isRegistered = prefs.getBoolean(PROPERTY_ON_SERVER, false);
        if (isRegistered) {
            long expirationTime = prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
            if (System.currentTimeMillis() > expirationTime) {
                return false;
            }
        }
        return isRegistered;
    }

    public static void setRegisterOnServerLifespan(Context context, long lifespan) {
        getPreferences(context).edit().putLong(PROPERTY_ON_SERVER_LIFESPAN, lifespan).apply();
    }

    static void setRegistrationId(Context context, String regId) {
        getPreferences(context).edit().putString(PROPERTY_REG_ID, regId).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
