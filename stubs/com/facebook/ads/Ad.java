// Stand-in for Facebook Audience Network's com.facebook.ads.Ad (audience-network-sdk), which no registry
// here serves.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
