/*
 * Builds the app's NetworkManager when invoked. It wires in the global shared preferences, a debug
 * logger on the "network" log channel and the app context. Two application interceptors run in
 * list order: the first records API URLs into the crash info, and the second is the request log
 * store's interceptor. The network interceptor list is built from a nullable field through
 * listOfNotNull.
 */
package flipboard.service

import okhttp3.Interceptor
import okhttp3.Response
import flipboard.io.NetworkManager
import flipboard.io.RequestLogStore
import flipboard.model.RequestLogEntry
import flipboard.util.FlipLog

private class NetworkClientFactory(private val service: FlipboardManager): () -> NetworkManager {
    /**
     * This is null here, so listOfNotNull produces an empty network interceptor list.
     */
    private val networkInterceptor: Interceptor? = null

    override fun invoke(): NetworkManager {
        val logger = FlipLog.getLogger("network")
        return NetworkManager(sharedPrefs = globalSharedPrefs,
                logger = { logger.debug(it) },
                interceptors = listOf(ApiRequestInterceptor(), RequestLogStore.getInterceptor()),
                networkInterceptors = listOfNotNull(networkInterceptor),
                context = service.appContext)
    }

    /**
     * An inner class, so it reaches the factory's service in order to update its crash info.
     */
    private inner class ApiRequestInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()

            val urlString = request.url().toString()

            // Only URLs that RequestLogEntry classifies as API requests are tracked. Either way
            // the request is passed on unchanged.
            if (RequestLogEntry.isFlipboardApiRequest(urlString)) {
                service.crashInfo.trackNetworkUrl(urlString)
            }

            return chain.proceed(request)
        }
    }
}
