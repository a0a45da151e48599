/*
 * Drops the leftmost label of a host name, so "a.b.com" gives "b.com" and a name without a dot
 * gives null, which ends the suffix walk in isBlockedHost.
 */
package flipboard.io

object DomainSuffixFunction : (String) -> String? {
    override fun invoke(hostname: String): String? {
        val firstDot = hostname.indexOf('.')
        val suffix = if (firstDot == -1) hostname else hostname.substring(firstDot + 1, hostname.length)
        return if (suffix == hostname) null else suffix
    }
}
