// Stand-in for Google Play services' com.google.android.gms.auth.api.credentials.IdentityProviders
// (play-services-auth), which no registry here serves.
package com.google.android.gms.auth.api.credentials;

public final class IdentityProviders {
    public static final String GOOGLE = "https://accounts.google.com";

    private IdentityProviders() {
    }
}
