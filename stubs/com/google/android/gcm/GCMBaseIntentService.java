// Stand-in for the old GCM client library's com.google.android.gcm.GCMBaseIntentService (gcm.jar),
// which no registry serves. Hands the GCM service's intents (registration results and messages,
// passed on by GCMBroadcastReceiver) to the app's callbacks. No GCM service is available here, so
// in practice none arrive.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String EXTRA_UNREGISTERED = "unregistered";
    private static final String EXTRA_ERROR = "error";
    private static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService-" + (senderIds.length > 0 ? senderIds[0] : ""));
    }

    protected abstract void onRegistered(String registrationId);

    protected abstract void onUnregistered(String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    public abstract void onError(String errorId);

    /**
     * A recoverable error (the service was unavailable); true lets the registration be retried.
     */
    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
            // Every RECEIVE intent reaches onMessage in this stub; gcm.jar first picks out the
            // server's deleted-messages notices and hands those to onDeletedMessages instead.
            onMessage(context, intent);
        } else if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
            String error = intent.getStringExtra(EXTRA_ERROR);
            if (registrationId != null) {
                GCMRegistrar.resetBackoff(context);
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(registrationId);
            } else if (unregistered != null) {
                GCMRegistrar.resetBackoff(context);
                String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(oldRegistrationId);
            } else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
                // The returned value is ignored and no retry is scheduled in this stub, unlike
                // gcm.jar, which on true schedules a new registration attempt after the stored
                // backoff and then doubles that backoff.
                onRecoverableError(context, error);
            } else if (error != null) {
                onError(error);
            }
        }
    }
}
