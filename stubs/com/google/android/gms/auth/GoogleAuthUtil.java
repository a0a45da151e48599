// Stand-in for Google Play services' com.google.android.gms.auth.GoogleAuthUtil (play-services-auth),
// which no registry here serves. Sign-in isn't available: no token is ever issued, and every call
// fails with a GoogleAuthException saying so.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private static final String NOT_AVAILABLE = "Google sign-in is not available: Google Play services are missing";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope) throws IOException, UserRecoverableAuthException, GoogleAuthException {
        throw new GoogleAuthException(NOT_AVAILABLE);
    }

    public static void clearToken(Context context, String token) throws GooglePlayServicesAvailabilityException, GoogleAuthException, IOException {
        throw new GoogleAuthException(NOT_AVAILABLE);
    }
}
