// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.IdToken
// (play-services-auth), which no registry here serves.
package com.google.android.gms.auth.api.credentials;

public final class IdToken {
    private final String accountType;
    private final String idToken;

    public IdToken(String accountType, String idToken) {
        this.accountType = accountType;
        this.idToken = idToken;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getIdToken() {
        return idToken;
    }
}
