/*
 * One process-wide mutable switch that starts true; @JvmField exposes it to Java as a plain static
 * field without accessors.
 */
package flipboard.app

/**
 * Switches for client features that the server's config can only turn on where the build has
 * them. This build has ad blocking in web views (the config's BlockAdsInWebViews decides).
 */
object FeatureFlags {
    @JvmField
    var enabled = true
}
