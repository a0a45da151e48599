// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest (play-services-ads), which no
// registry here serves; only its error codes.
package com.google.android.gms.ads;

public final class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
