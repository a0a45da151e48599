/*
 * Loads config.json on the first getConfig call and keeps the parsed result in memory. When the
 * file's last-modified header matches the one stored in preferences and a processed copy exists,
 * that copy is parsed directly. Otherwise the raw JSON is merged with its device-class idioms
 * entry, parsed, and written back to the processed copy on an IO thread. Later changes to the
 * watched file are reparsed and emitted through configUpdates.
 */
package flipboard.service

import flipboard.base.JsonHelper
import flipboard.base.SuggestionListTypeToken
import flipboard.model.ConfigSetting
import flipboard.toolbox.StringUtil
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.rx.EventSubject
import flipboard.toolbox.subscribeOnIo
import flipboard.util.CrashReporter
import rx.Observable
import java.io.File

object ConfigSettingStore {
    private val lock = Object()
    private val configUpdates = EventSubject<ConfigSetting>()
    /**
     * Stays null while no load has succeeded, so each getConfig call in that state repeats the
     * load and subscribes to the file again.
     */
    private var currentConfig: ConfigSetting? = null

    @JvmStatic
    fun getConfigUpdates(): EventSubject<ConfigSetting> {
        return configUpdates
    }

    /**
     * Only non-null configs are emitted to subscribers.
     */
    private fun setCurrentConfig(config: ConfigSetting?) {
        currentConfig = config
        if (config != null) {
            configUpdates.emit(config)
        }
    }

    /** Kotlin callers read the config as a property. */
    val config: ConfigSetting
        @JvmName("config") get() = getConfig()

    fun getConfig(): ConfigSetting {
        // The lock makes concurrent first callers wait, so only one of them performs the initial
        // load.
        synchronized(lock) {
            return currentConfig ?: run {
                val file = FlipboardManager.instance.getWatchedFile("config.json")
                        .apply {
                            // Each new file version that parses replaces the cached config and is
                            // emitted; a version that fails to parse is ignored and the previous
                            // config stays.
                            observable.doOnNext {
                                loadConfig(it)?.let {
                                    setCurrentConfig(it)
                                }
                            }.subscribe()
                        }
                val initialConfig = loadConfig(file)
                if (initialConfig != null) {
                    setCurrentConfig(initialConfig)
                }
                // Fallback default instance is returned and reported as non-fatal, but not cached.
                initialConfig ?: ConfigSetting().also {
                    CrashReporter.reportNonFatal(IllegalStateException("Didn't have a valid config.json at launch"), null)
                }
            }
        }
    }

    private fun loadConfig(configFile: WatchedFile): ConfigSetting? {
        val processedConfigFile = File(configFile.cacheFile.absolutePath + "_processed")
        val newLastModifiedHeader = configFile.cacheHeaders.second
        val lastModifiedTimestamp = FlipboardManager.getPreferences().getString("pref_key_config_json_last_modified_timestamp", null)

        // If the config data has not changed and we have the pre-parsed version of the file in cache, just
        // parse it and return it.
        if (newLastModifiedHeader == lastModifiedTimestamp && processedConfigFile.exists()) {
            JsonHelper.parse(processedConfigFile, ConfigSetting::class.java)?.let { return it }
        }

        // Otherwise fully construct the ConfigSetting and write it to the parsed file.
        val configData = configFile.readBytes()
        val type = object : SuggestionListTypeToken<MutableMap<String, Any>>() {}
        @Suppress("NAME_SHADOWING") val configJson = try {
            // A null parse or an exception returns null, so the caller keeps its previous config.
            JsonHelper.parse<MutableMap<String, Any>>(configData, type.type) ?: return null
        } catch (e: Exception) {
            return null
        }
        val deviceClass = FlipboardManager.instance.deviceClass

        // Pull the correct dictionary for the device class out of the "idioms" dictionary.
        if (configJson.containsKey("idioms")) {
            // The device-class map's keys overwrite matching top-level keys, and "idioms" is
            // removed only when that device class has an entry; otherwise it stays in the map.
            val idioms = StringUtil.getMap(configJson, "idioms")
            if (idioms.containsKey(deviceClass)) {
                val override = StringUtil.getMap(idioms, deviceClass)
                configJson.putAll(override)
                configJson.remove("idioms")
            }
        }

        // The merged map is serialized back to JSON and then parsed into ConfigSetting.
        val parsed = JsonHelper.parse(JsonHelper.toJson(configJson), ConfigSetting::class.java)
        if (parsed != null) {
            // Then write it to the cache for all future loads.
            Observable.just(processedConfigFile)
                    .subscribeOnIo()
                    .doOnNext {
                        JsonHelper.writeToFile(parsed, processedConfigFile)
                        // The timestamp is saved only after the processed file is written, and the
                        // header is read again at that moment.
                        FlipboardManager.getPreferences().edit()
                                .putString("pref_key_config_json_last_modified_timestamp", configFile.cacheHeaders.second).apply()
                    }
                    .doOnError { it.printStackTrace() }
                    .subscribe(EmptyObserver())
        }

        // Returned at once, before the background write has finished.
        return parsed
    }
}
