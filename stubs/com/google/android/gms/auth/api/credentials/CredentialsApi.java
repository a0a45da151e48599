// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.CredentialsApi
// (play-services-auth), which no registry here serves (an interface there). There are no saved
// credentials or hints without Play services: the hint picker belongs to the Play services app,
// which isn't here.
package com.google.android.gms.auth.api.credentials;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class CredentialsApi {
    public static final int ACTIVITY_RESULT_NO_HINTS_AVAILABLE = 1002;

    /**
     * The picker intent of the missing Play services app (package com.google.android.gms); it
     * resolves only where that app is installed.
     */
    public PendingIntent getHintPickerIntent(GoogleApiClient client, HintRequest request) {
        // The request argument is ignored here, so its picker config, email, ID token and
        // account-type settings reach no screen; the real call builds the picker from them.
        Intent intent = new Intent("com.google.android.gms.auth.api.credentials.PICKER")
                .setPackage("com.google.android.gms");
        int flags = Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0;
        return PendingIntent.getActivity(client.getContext(), 0, intent, flags);
    }

    /** Saved sign-ins live in Play services: without it the request fails (no credential). */
    public PendingResult<CredentialRequestResult> request(GoogleApiClient client, CredentialRequest request) {
        final Status status = new Status(CommonStatusCodes.SERVICE_MISSING);
        return new PendingResult<CredentialRequestResult>(new CredentialRequestResult() {
            @Override
            public Credential getCredential() {
                return null;
            }

            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    /** Saving a sign-in needs Play services: without it the save fails. */
    public PendingResult<Status> save(GoogleApiClient client, Credential credential) {
        return new PendingResult<>(new Status(CommonStatusCodes.SERVICE_MISSING));
    }
}
