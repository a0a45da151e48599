package flipboard.util

/**
 * Ignores every callback and only fills the listener argument in loadDfpAd.
 */
internal class NoOpDfpAdListener : com.google.android.gms.ads.b.j.a_2 {
    override fun a(ad: com.google.android.gms.ads.b.j?, name: String?) {
        // no op
    }
}
