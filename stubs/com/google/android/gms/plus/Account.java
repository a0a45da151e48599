// Stand-in for Google Play services' com.google.android.gms.plus.Account (play-services-plus), which no
// registry here serves (an interface there). Both calls need a connected client, as in the real
// API; the stand-in client never connects (Play services are missing), so both fail.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;

public final class Account {

    public String getAccountName(GoogleApiClient client) {
        // Both methods always throw, even for a connected client, unlike Play services.
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    public void clearDefaultAccount(GoogleApiClient client) {
        throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }
}
