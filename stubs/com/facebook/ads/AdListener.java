// Stand-in for Facebook Audience Network's com.facebook.ads.AdListener (audience-network-sdk), which no
// registry here serves.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
