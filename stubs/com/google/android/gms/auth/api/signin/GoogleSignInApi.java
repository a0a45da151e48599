// Stand-in for Google Play services' com.google.android.gms.auth.api.signin.GoogleSignInApi
// (play-services-auth), which no registry here serves (an interface there). Sign-in isn't
// available: the sign-in screen belongs to the missing Play services app, and every sign-in
// result reads as cancelled, never as a signed-in account.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class GoogleSignInApi {

    /**
     * The sign-in screen of the Play services app (package com.google.android.gms); it resolves
     * only where that app is installed.
     */
    public Intent getSignInIntent(GoogleApiClient client) {
        // The client and its sign-in options are ignored here; the real call puts the options into
        // the intent it returns.
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms");
    }

    /**
     * Null without a result intent, as in the real API; otherwise a cancelled sign-in.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return null;
        }
        return new GoogleSignInResult(null, new Status(CommonStatusCodes.CANCELED));
    }

    /**
     * Nobody is ever signed in here, so signing out succeeds at once.
     */
    public PendingResult<Status> signOut(GoogleApiClient client) {
        return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
    }
}
