/*
 * Decides whether a web request's host is on a downloaded block list, and supplies the stub reply
 * for blocked ones. updateBlockList subscribes to the watched list file. Each emission goes
 * through BlockListLoader into parseHostList, which replaces the set in AdBlockHosts.
 * isBlockedHost then checks a host and its parent domains against that set. Lookups match nothing
 * while blocking is disabled or before any list has loaded.
 */
package flipboard.io

import android.webkit.WebResourceResponse
import flipboard.app.FeatureFlags
import flipboard.model.ConfigSetting
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.EmptyObserver
import rx.Subscription
import java.io.ByteArrayInputStream

/**
 * Blocks network access to ad servers by intercepting requests made from a [WebView].
 */
object AdBlocker {

    private const val MIME_TYPE = "text/plain"

    private const val ENCODING = "utf-8"

    private val EMPTY_BODY = "".toByteArray()

    /**
     * Only read and replaced inside the synchronized updateBlockList, so overlapping calls cannot
     * leave two subscriptions feeding the list.
     */
    private var subscription: Subscription? = null

    @Synchronized
    @JvmStatic
    fun updateBlockList(config: ConfigSetting) {
        // The old subscription is cancelled even when no new one is made, so a removed URL or
        // disabled blocking stops further list updates; hosts already loaded stay in place.
        subscription?.unsubscribe()
        val url = config.AdBlockListUrl
        if (url != null && isBlockingEnabled()) {
            val configFile = FlipboardManager.instance.getWatchedFile(url)
            subscription = configFile.observable
                    .doOnNext(BlockListLoader)
                    .doOnError(StackTracePrinter)
                    .subscribe(EmptyObserver())
            configFile.refreshIfNeeded()
        }
    }

    private fun isBlockingEnabled() = ConfigSettingStore.getConfig().BlockAdsInWebViews && FeatureFlags.enabled

    @JvmStatic
    fun parseHostList(bytes: ByteArray) {
        // Each line is one exact host entry, and CRLF counts as a single break. Lines are not
        // trimmed and duplicates collapse in the set, which is built whole before it replaces the
        // old one.
        val hosts = String(bytes, Charsets.UTF_8).splitToSequence("\r\n", "\n", "\r").toCollection(HashSet<String>())
        if (AdBlockHosts.logger.enabled) {
            AdBlockHosts.logger.info("Done adding host names, got ${hosts.size} of them")
        }
        AdBlockHosts.hosts = hosts
    }

    @JvmStatic
    fun isBlockedHost(hostName: String): Boolean {
        if (!isBlockingEnabled()) {
            return false
        }
        if (AdBlockHosts.hosts.isEmpty()) {
            return false
        }
        if (AdBlockHosts.logger.enabled) {
            AdBlockHosts.logger.info("Processing $hostName")
        }
        // Walks from the full name up through its parent domains until one is listed, e.g.
        // ads.cdn.example.com, cdn.example.com, example.com, com; the walk ends when
        // DomainSuffixFunction returns null.
        val blockingHostName = generateSequence(hostName, DomainSuffixFunction).find { AdBlockHosts.hosts.contains(it) }
        val isBlocked = blockingHostName != null
        if (isBlocked && AdBlockHosts.logger.enabled) {
            AdBlockHosts.logger.info("Blocked $hostName based on its component $blockingHostName")
        }
        return isBlocked
    }

    @JvmStatic
    fun createBlockedResponse(): WebResourceResponse {
        // A new stream is made per call, since a stream's read position cannot be shared between
        // responses.
        return WebResourceResponse(MIME_TYPE, ENCODING, ByteArrayInputStream(EMPTY_BODY))
    }

}
