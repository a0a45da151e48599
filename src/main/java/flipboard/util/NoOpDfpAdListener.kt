/*
 * Click listener for DFP custom template ads that ignores every click; loadDfpAd passes it.
 */
package flipboard.util

internal class NoOpDfpAdListener : com.google.android.gms.ads.formats.NativeCustomTemplateAd.OnCustomClickListener {
    override fun onCustomClick(ad: com.google.android.gms.ads.formats.NativeCustomTemplateAd?, name: String?) {
        // no op
    }
}
