/*
 * Builds service lookup tables from services.json when first accessed and rebuilds them every time
 * the watched file changes. Each load builds fresh maps and replaces the stored ones only after
 * reading and parsing succeed, so a missing or unparsable file keeps the previous tables. Until a
 * load succeeds, the getters return empty collections.
 */
package flipboard.service

import flipboard.base.JsonHelper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

object ServiceConfigs {
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null
    private var readLaterServices: List<ConfigService>? = null

    init {
        val file = FlipboardManager.instance.getWatchedFile("services.json")
        loadServices(file)
        file.observable.doOnNext { loadServices(it) }.subscribe()
    }

    private fun loadServices(file: WatchedFile) {
        val bytes = file.readBytes() ?: return
        val services = JsonHelper.parse(bytes, ConfigServices::class.java) ?: return
        val servicesById = LinkedHashMap<String, ConfigService>()
        val servicesByDomain = LinkedHashMap<String, ConfigService>()
        // Only these services are flagged fromServer and indexed by domain; if two list the same
        // domain, the later one wins.
        for (configService in services.services) {
            configService.fromServer = true
            servicesById[configService.id] = configService
            configService.contentDomainURLs?.forEach { contentDomainURL ->
                servicesByDomain[contentDomainURL] = configService
            }
        }
        // Read-later services go only into the id map, added afterwards, so one sharing an id with
        // a main service replaces it.
        services.readLaterServices?.forEach { configService ->
            servicesById[configService.id] = configService
        }
        this.readLaterServices = services.readLaterServices
        this.servicesById = servicesById
        this.servicesByDomain = servicesByDomain
    }

    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> {
        return servicesById ?: emptyMap()
    }

    fun getServicesByDomain(): Map<String, ConfigService> {
        return servicesByDomain ?: emptyMap()
    }

    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> {
        return readLaterServices ?: emptyList()
    }
}
