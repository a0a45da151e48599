// Stand-in for Google Play services' com.google.android.gms.ads.doubleclick.PublisherAdRequest
// (play-services-ads), which no registry here serves. A plain ad request with no targeting.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private PublisherAdRequest() {
    }

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
