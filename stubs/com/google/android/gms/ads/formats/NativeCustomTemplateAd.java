// Stand-in for Google Play services' com.google.android.gms.ads.formats.NativeCustomTemplateAd
// (play-services-ads), which no registry here serves. A custom-template (DFP) native ad and its
// listeners; the stand-in AdLoader never loads one.
package com.google.android.gms.ads.formats;

public interface NativeCustomTemplateAd {

    CharSequence getText(String assetName);

    NativeAd.Image getImage(String assetName);

    void performClick(String assetName);

    void recordImpression();

    interface OnCustomTemplateAdLoadedListener {
        void onCustomTemplateAdLoaded(NativeCustomTemplateAd ad);
    }

    interface OnCustomClickListener {
        void onCustomClick(NativeCustomTemplateAd ad, String assetName);
    }
}
