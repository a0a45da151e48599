// Stand-in for Google Play services' com.google.android.gms.common.api.Api (play-services-basement),
// which no registry here serves. Names an API a GoogleApiClient is built with; O is its options type.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
