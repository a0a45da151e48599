// Stand-in for Facebook Audience Network's com.facebook.ads.NativeAd (audience-network-sdk), which no
// registry here serves. The ad SDK loads no ad: loadAd ends in onError with AdError.NO_FILL,
// delivered on the main thread as the SDK does, and the ad's fields stay unset (null), as they are
// for any ad that hasn't loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {

    /** An image of a loaded ad: its address and size. */
    public static class Image {
        private final String url;
        private final int width;
        private final int height;

        public Image(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() {
            return url;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private final String placementId;
    private AdListener adListener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onError(NativeAd.this, AdError.NO_FILL);
                }
            }
        });
    }

    public String getId() {
        return null;
    }

    public Image getAdCoverImage() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdBody() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    /**
     * Makes the view count taps as ad clicks. Only a loaded ad can be registered; this one never
     * loads (loadAd answers no fill), so nothing is registered.
     */
    public void registerViewForInteraction(View view) {
    }

    @Override
    public String toString() {
        return "NativeAd{" + placementId + "}";
    }
}
