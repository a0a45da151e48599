// Stand-in for the old GCM client library's com.google.android.gcm.GCMBroadcastReceiver (gcm.jar),
// which no registry serves. Passes the GCM service's broadcasts on to the app's intent service.
package com.google.android.gcm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        String className = getGCMIntentServiceClassName(context);
        intent.setClassName(context, className);
        // Starts the service with no wake lock held; gcm.jar's receiver goes through
        // runIntentInService, which holds one until the intent is handled.
        context.startService(intent);
        setResult(Activity.RESULT_OK, null, null);
    }

    /**
     * The intent service that handles the messages; by default the app's GCMIntentService.
     */
    protected String getGCMIntentServiceClassName(Context context) {
        return context.getPackageName() + ".GCMIntentService";
    }
}
