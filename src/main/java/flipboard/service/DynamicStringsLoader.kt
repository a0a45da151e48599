/*
 * Loads server-provided string overrides for the device locale into the manager's cachedOverrides.
 * When data arrives it first tries a per-locale file stored beside the watched file's cache. If
 * that file is missing or corrupt, or maintenance is flagged, it parses the full multi-language
 * payload instead. It then picks one locale's map and writes that map back to the per-locale file
 * on a background thread. Load errors and maintenance failures are only logged.
 */
package flipboard.service

import android.support.v4.util.ArrayMap
import flipboard.base.JsonHelper
import flipboard.base.SuggestionListTypeToken
import flipboard.usage.AppUsageManager
import flipboard.toolbox.StringUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.CrashReporter
import flipboard.util.FlipLog
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale

internal class DynamicStringsLoader(private val service: FlipboardManager) : WatchedFile.Listener {

    override fun onData(name: String, data: ByteArray, maintenance: Boolean) {
        try {
            val started = System.currentTimeMillis()
            var strings: Map<String, Any>?
            val locale = Locale.getDefault()
            val language = locale.language
            val fullLocale = locale.toString()
            val normalized = FlapService.normalizeLocale(language, fullLocale)
            // The per-locale path is the watched file's cache path with locale.toString()
            // appended, e.g. the cache path plus "en_US". The !! throws if no watched file is
            // registered under name.
            val file = File(service.watchedFiles[name]!!.cacheFile.absolutePath + fullLocale)
            val type = StringAnyMapType().type
            strings = null

            // During maintenance the per-locale file is skipped and the full payload is always
            // parsed.
            if (!maintenance && file.exists()) {
                service.logger.info("Only loading the relevant language")
                val input = FileInputStream(file)
                try {
                    strings = JsonHelper.read(input, type) as Map<String, Any>?
                } catch (e: ArrayIndexOutOfBoundsException) {
                    AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "loadDynamicStrings_parseFLObject_ArrayIndexOutOfBoundsException")
                    file.delete()
                }

            }
            // Reached when the per-locale file was absent, skipped or unreadable.
            if (strings == null) {
                service.logger.info("Have to load all languages this time")
                val allStrings = JsonHelper.read(data, type) as Map<String, Any>?
                if (allStrings != null) {
                    // Lookup order is the exact locale such as "fr_CA", then the normalized form
                    // from FlapService.normalizeLocale, then "en". If none of these match, an
                    // empty map is used, and that empty map is also written to the cache file.
                    if (allStrings.containsKey(fullLocale)) {
                        strings = StringUtil.extractLocale(allStrings, fullLocale)
                    } else if (allStrings.containsKey(normalized)) {
                        strings = StringUtil.extractLocale(allStrings, normalized)
                    } else if (allStrings.containsKey("en")) {
                        strings = StringUtil.extractLocale(allStrings, "en")
                    } else {
                        FlipLog.MAIN.warn("unable to find dynamic strings for %s: keys=%s", normalized, allStrings.keys)
                        strings = ArrayMap<String, Any>()
                    }
                    // After this write, a later non-maintenance load reads this file instead of
                    // parsing every language.
                    WriteLocalizedStringsThread(strings, file, "write-localized-dynamicstrings").start()
                }
            }
            // This is set to null only when no per-locale file was read and the full payload also
            // parses to null.
            service.cachedOverrides = strings
            service.logger.debug("Loading strings took %s ms", System.currentTimeMillis() - started)
        } catch (e: IOException) {
            service.logger.warn("failed to parse dynamicStrings.json: %-E", e)
            CrashReporter.reportNonFatal(e, null)
        }

    }

    override fun onLoadError(msg: String) {
        service.logger.warn("fail loading dynamicStrings: %s", msg)
    }

    override fun onFailure(msg: String) {
        service.logger.warn("fail loading dynamicStrings, maintenance: %s", msg)
    }

    /**
     * Holds the chosen map and the target file, and serializes the map into the file when started.
     */
    private class WriteLocalizedStringsThread(map: Map<String, Any>?, file: File, name: String) : Thread(name) {
        private val map: Map<String, Any>?
        private val file: File?

        init {
            this.map = map
            this.file = file
        }

        public override fun run() {
            JsonHelper.write(map, file)
        }
    }

    private class StringAnyMapType : SuggestionListTypeToken<Map<String, Any>>()
}
