// Stand-in for Google Play services' com.google.android.gms.ads.AdListener (play-services-ads), which no
// registry here serves. Callers override the events they want; the others do nothing, as in the
// real class.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
