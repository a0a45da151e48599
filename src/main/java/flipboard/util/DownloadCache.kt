/*
 * Keeps one OkHttp disk cache, capped at 32 MiB, in a download-cache directory, together with one
 * client that uses it; both are built on first use. Building the cache picks its location from the
 * cache_location preference and schedules clearing of the other location on an IO thread. The
 * fetch helpers run blocking requests through FirebasePerfOkHttpClient, either directly or inside
 * rx Observables subscribed on IO. Failures become null results, or errors on the Observable path
 * of fetchBytes.
 */
package flipboard.util

import android.content.Context
import android.util.Pair
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.service.FlipboardManager
import flipboard.service.globalSharedPrefs
import flipboard.toolbox.StringUtil
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.subscribeOnIo
import okhttp3.Cache
import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import rx.Observable
import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Downloads resources from the network, with or without a client that caches them
 * in the download-cache directory.
 */
object DownloadCache {

    private val downloadCache: Cache by lazy {
        val context = FlipboardManager.instance.appContext
        val commandCenterPreferences = globalSharedPrefs
        // Defaults to "external"; only that value falls back to "internal", which happens when the
        // external directory is missing or unreadable.
        var where = commandCenterPreferences.getString("cache_location", "external")!!
        var cacheDirectory = getCacheDirectory(context, where)
        if (cacheDirectory == null) {
            if (where == "external") {
                where = "internal"
                cacheDirectory = getCacheDirectory(context, where)
            }
        }
        // Handle the directory of the location not in use, off the main thread.
        subscribeOnIo(Observable.empty<Boolean>())
                .doOnCompleted {
                    // Failures are printed and swallowed, because subscribe() has no error handler
                    // to receive them.
                    try {
                        // Clears the location that was not chosen: external when internal is in
                        // use, otherwise internal.
                        if (where == "internal") {
                            StringUtil.clearCacheDirectory(getCacheDirectory(context, "external"))
                        } else {
                            StringUtil.clearCacheDirectory(getCacheDirectory(context, "internal"))
                        }
                    } catch (e : Exception) {
                        e.printStackTrace()
                    }
                }
                .subscribe()
        // The maximum size is 1024 × 1024 × 32 = 33,554,432 bytes.
        Cache(cacheDirectory, 1024L * 1024 * 32)
    }

    private val clientWithCache: OkHttpClient by lazy {
        val networkManager = FlipboardManager.instance.networkManager
        // Starts from the shared network client's builder, so this client keeps that client's
        // settings and adds the interceptors and cache on top.
        val builder = networkManager.httpClient.newBuilder()
        // The network interceptors see every request that goes to the network, so the cache
        // stores the headers they produce.
        builder.addNetworkInterceptor(CacheControlInterceptor())
        // Added after CacheControlInterceptor, so it sits nearer the network and receives the
        // request after that interceptor passes it on.
        builder.addNetworkInterceptor(RewriteUrlInterceptor)
        builder.cache(downloadCache)
        builder.build()
    }

    /**
     * Rebuilds each request from the string form of its URL.
     */
    private object RewriteUrlInterceptor : Interceptor {
        /**
         * newBuilder keeps the method, headers and body; only the URL is set again, from its own
         * string form.
         */
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val httpUrl = request.url()
            val stringUrl = httpUrl.toString()
            val newRequest = request.newBuilder().url(stringUrl).build()
            return chain.proceed(newRequest)
        }
    }

    /**
     * "external" yields a directory only if one exists and can be read, and "internal" uses
     * getDir, which creates the private directory if needed; any other location gives null.
     */
    @JvmStatic
    fun getCacheDirectory(context: Context, location: String): File? {
        if (location == "external") {
            val cacheDirectory = context.getExternalFilesDir("download-cache")
            if (cacheDirectory != null && cacheDirectory.canRead()) {
                return cacheDirectory
            }
        } else if (location == "internal") {
            return context.getDir("download-cache", Context.MODE_PRIVATE)
        }
        return null
    }

    /**
     * The first call to either accessor builds the cache and starts clearing the unused location.
     */
    @JvmStatic
    fun getCachingClient(): OkHttpClient = clientWithCache

    @JvmStatic
    fun getCache(): Cache {
        return downloadCache
    }

    /**
     * Uses the caching client; the flatMap only wraps the two-argument overload.
     */
    @JvmStatic
    fun fetchBytes(url: String): rx.Observable<Pair<ByteArray, String>> {
        return subscribeOnIo(rx.Observable.just(url))
                .flatMap { requestUrl -> fetchBytes(requestUrl, clientWithCache) }
    }

    /**
     * A null from getBytes hits the !! and reaches subscribers as a NullPointerException error.
     */
    fun fetchBytes(url: String, client: OkHttpClient): rx.Observable<Pair<ByteArray, String>> {
        return subscribeOnIo(rx.Observable.just(url))
                .map { requestUrl -> getBytes(requestUrl, client)!! }
    }

    /**
     * Blocks the calling thread. Only a 200–299 response with a body gives a result, and a missing
     * content type becomes the text "null"; an IOException is printed and gives null.
     */
    fun getBytes(url: String, client: OkHttpClient): Pair<ByteArray, String>? {
        var result: Pair<ByteArray, String>? = null
        try {
            val request = Request.Builder().url(url).build()
            val call = client.newCall(request)
            val response = FirebasePerfOkHttpClient.execute(call)
            if (response.isSuccessful) {
                response.body()?.apply {
                    val bytes = this.bytes()
                    val type = "${this.contentType()}"
                    this.close()
                    result = Pair(bytes, type)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    @JvmStatic
    fun downloadBytesWithTypeDefault(url: String): Pair<ByteArray, MediaType>? {
        return downloadBytesWithType(url, clientWithCache)
    }

    fun downloadBytesWithType(url: String, client: OkHttpClient): Pair<ByteArray, MediaType>? {
        var result: Pair<ByteArray, MediaType>? = null
        try {
            // FORCE_NETWORK makes OkHttp skip any cached copy. The status code is not checked, so
            // any response with a non-empty body gives a result.
            val request = Request.Builder().cacheControl(CacheControl.FORCE_NETWORK).url(url).build()
            val call = client.newCall(request)
            val response = FirebasePerfOkHttpClient.execute(call)
            val responseBody = response.body()
            if (responseBody != null) {
                val bytes = responseBody.bytes()
                responseBody.close()
                // An empty body gives null, as does an IOException.
                if (bytes != null && bytes.isNotEmpty()) {
                    result = Pair(bytes, responseBody.contentType())
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
        }
        return result
    }

    @JvmStatic
    fun fetchAndCount(url: String, count: AtomicInteger, byteCount: AtomicLong) {
        // Subscribes at once; each successful fetch adds 1 to count and the byte length to
        // byteCount, so a 2048-byte file adds 1 and 2048. The atomics take updates from the IO
        // thread.
        fetchBytes(url).subscribe(object : EmptyObserver<Pair<ByteArray, String>>() {
            override fun onNext(result: Pair<ByteArray, String>) {
                count.incrementAndGet()
                byteCount.addAndGet(result.first.size.toLong())
            }
        })
    }

    /**
     * Emits the body without checking the status: the subscriber gets an open body that it must
     * close, or null if the request threw an IOException.
     */
    fun fetchResponse(url: String, client: OkHttpClient): Observable<ResponseBody?> {
        return subscribeOnIo(Observable.just(url))
                .map { requestUrl ->
                    try {
                        val request = Request.Builder().url(requestUrl).build()
                        val call = client.newCall(request)
                        val response = FirebasePerfOkHttpClient.execute(call)
                        response.body()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        null
                    }
                }
    }

    /**
     * Evicts contents of the download cache.
     */
    @JvmStatic
    fun evictCache() {
        // Removes every stored entry; if the cache has not been built yet, this call builds it
        // first.
        downloadCache.evictAll()
    }
}
