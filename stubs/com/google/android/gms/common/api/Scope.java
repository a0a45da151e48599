// Stand-in for Google Play services' com.google.android.gms.common.api.Scope (play-services-basement),
// which no registry here serves. An OAuth scope a GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        // Play services rejects an empty URI; this one accepts it.
        this.scopeUri = scopeUri;
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
