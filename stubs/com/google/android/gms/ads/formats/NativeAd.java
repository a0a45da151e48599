// Stand-in for Google Play services' com.google.android.gms.ads.formats.NativeAd (play-services-ads),
// which no registry here serves; only its Image asset type.
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;

public abstract class NativeAd {
    public abstract static class Image {
        public abstract Drawable getDrawable();
    }
}
