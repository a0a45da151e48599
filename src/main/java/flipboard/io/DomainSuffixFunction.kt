package flipboard.io

/**
 * Maps a host name to the part after its first dot, or null when no dot is left.
 */
object DomainSuffixFunction : (String) -> String? {
    override fun invoke(hostname: String): String? {
        val uselessStart = hostname.indexOf('.')
        val substring = if (uselessStart == -1) hostname else hostname.substring(uselessStart + 1, hostname.length)
        // Returning null ends the suffix sequence, e.g. "com" has no dot and yields null.
        return if (substring == hostname) null else substring
    }
}
