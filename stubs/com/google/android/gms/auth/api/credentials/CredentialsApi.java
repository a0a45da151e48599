// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.CredentialsApi
// (play-services-auth), which no registry here serves (an interface there). There are no saved
// credentials or hints without Play services: the hint picker belongs to the Play services app,
// which isn't here.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.GoogleApiClient;

public final class CredentialsApi {
    public static final int ACTIVITY_RESULT_NO_HINTS_AVAILABLE = 1002;

    /**
     * The picker intent of the missing Play services app (package com.google.android.gms); it
     * resolves only where that app is installed.
     */
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        Intent intent = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
                .setPackage("com.google.android.gms");
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getActivity(client.getContext(), 0, intent, flags);
    }
}
