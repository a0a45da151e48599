/*
 * Batches usage events and posts them deflated to usageUrl, falling back to a local file cache.
 * Events submitted to eventBus are grouped in init by a debounce window, serialized into a
 * URL-encoded form field, deflated and sent asynchronously through OkHttp. Offline or failed
 * batches are appended to usage-events.json, and networkBecameAvailable drains that file on an IO
 * thread into the same deflate-and-upload path. Subclasses supply serialization, version and
 * product type.
 */
package flipboard.toolbox.usage

import android.content.Context
import android.util.Pair
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import rx.Observable
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subjects.SerializedSubject
import rx.subjects.PublishSubject
import flipboard.toolbox.WebUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

abstract class UsageManager protected constructor(context: Context, private val httpClient: OkHttpClient) {
    /**
     * Append-only cache of unsent events; addToCache and andEmptyCache both lock the instance, so
     * an append and a drain never interleave.
     */
    private val usageCacheFile = File(context.filesDir, "usage-events.json")

    open val isChina: Boolean = false
        get
    val eventBus: SerializedSubject<UsageEvent, UsageEvent> = SerializedSubject<UsageEvent, UsageEvent>(PublishSubject.create())
    val bytesTransferred = AtomicLong()
    val utcOffsetMinutes: Int

    abstract val version: String
    abstract val productType: UsageEvent.ProductType

    abstract fun serialize(value: Any): String
    abstract fun serialize(value: Any, output: OutputStream)

    abstract fun readValues(inputStream: InputStream): List<UsageEvent>
    open val udid: String? get() = null
    open val sessionId: String? get() = null

    open val userId get() = 0L

    open val appMode: String? get() = null

    open val activatedVersion: String? get() = null

    open val runningExperiments: String? get() = null

    open val contentGuideEdition: String? get() = null

    open val usageUrl: String? get() = null
    open val networkOperatorName: String? get() = null
    open val network: String? get() = null
    open val fromBriefing: Boolean? get() = null

    open val referringCampaign: String? get() = null

    /**
     * Serializes the whole list, URL-encodes it as the form field data= and deflates the bytes,
     * returning the original list as well so that upload can cache or recycle it.
     */
    fun deflate(usageEvents: List<UsageEvent>): Pair<List<UsageEvent>, ByteArray> {
        val data = "data=" + WebUtils.urlEncode(serialize(usageEvents))
        return Pair(usageEvents, WebUtils.deflate(data.toByteArray()))
    }

    fun submit(usageEvent: UsageEvent) {
        eventBus.onNext(usageEvent)
    }

    fun upload(usageEvents: List<UsageEvent>, deflatedBytes: ByteArray) {
        // An empty batch, such as a drain that found no cache file, ends here without a request.
        if (usageEvents.isEmpty()) {
            return
        }
        if (isNetworkAvailable()) {
            val request = Request.Builder()
            request.url(usageUrl)
                    .header("Content-Encoding", "deflate")
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded;charset=UTF-8"), deflatedBytes))

            startingUpload()
            FirebasePerfOkHttpClient.enqueue(httpClient.newCall(request.build()), object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    finishedUpload()
                    addToCache(usageEvents)
                    UsageEvent.recycle(usageEvents)
                }

                override fun onResponse(call: Call, response: Response) {
                    finishedUpload()
                    // A non-2xx response puts the batch back in the cache; the byte count and the
                    // recycle still run for every response.
                    if (!response.isSuccessful()) {
                        addToCache(usageEvents)
                    }
                    // An unknown length comes back as -1 and is clamped to 0, so a response with
                    // no known sizes adds nothing.
                    val requestSize = Math.max(0L, response.request().body()?.contentLength() ?: -1L)
                    val responseSize = Math.max(0L, response.body()?.contentLength() ?: -1L)
                    bytesTransferred.addAndGet(requestSize + responseSize)
                    UsageEvent.recycle(usageEvents)
                    response.body()?.close()
                }
            })
        } else {
            addToCache(usageEvents)
            UsageEvent.recycle(usageEvents)
        }
    }

    @Synchronized
    protected fun addToCache(usageEvents: List<UsageEvent>) {
        // Opens the file in append mode; each call writes its events back to back and then a
        // single newline.
        FileOutputStream(usageCacheFile, true).use { fos ->
            for (usageEvent in usageEvents) {
                serialize(usageEvent, fos)
            }
            fos.write('\n'.toInt())
        }
    }

    val andEmptyCache: List<UsageEvent>
        /**
         * Reads every cached event, deletes the file and returns the events; with no file it
         * returns an empty list.
         */
        @Synchronized get() {
            var usageEvents: List<UsageEvent> = emptyList()
            if (usageCacheFile.exists()) {
                FileInputStream(usageCacheFile).use { fis ->
                    try {
                        usageEvents = readValues(fis).toList()
                    } finally {
                        // Deleted after the read, even one that fails, so cached events are handed out once.
                        usageCacheFile.delete()
                    }
                }
            }

            return usageEvents
        }

    protected open fun isNetworkAvailable(): Boolean {
        return true // default to true.
    }

    fun networkBecameAvailable() {
        if (!isNetworkAvailable()) return
        // Drains the cache off the main thread, then deflates and uploads it; the empty error
        // action swallows any failure in this chain.
        Observable.just<Any>(null)
                .subscribeOn(Schedulers.io())
                .map(Func1<Any?, List<UsageEvent>> { andEmptyCache })
                .map(Func1<List<UsageEvent>, Pair<List<UsageEvent>, ByteArray>> { deflate(it) })
                .subscribe(Action1<Pair<List<UsageEvent>, ByteArray>> { upload(it.first, it.second) },
                        Action1<Throwable> { })
    }

    open fun startingUpload() {

    }

    open fun finishedUpload() {

    }

    init {
        val utc = Calendar.getInstance()
        // Calendar offsets are in milliseconds: a zone offset of 3,600,000 plus a daylight offset
        // of 3,600,000 gives 7,200,000 / 60 / 1000 = 120 minutes.
        utcOffsetMinutes = (utc.get(Calendar.ZONE_OFFSET) + utc.get(Calendar.DST_OFFSET)) / 60 / 1000
        // buffer closes a batch each time debounce emits, which happens once events have been
        // quiet for GROUPING_TIME ms; a burst of events 300 ms apart goes out as one list a second
        // after its last event.
        eventBus.buffer(eventBus.debounce(GROUPING_TIME.toLong(), TimeUnit.MILLISECONDS))
                .map(Func1<List<UsageEvent>, Pair<List<UsageEvent>, ByteArray>> { deflate(it) })
                .subscribe(Action1<Pair<List<UsageEvent>, ByteArray>> { upload(it.first, it.second) })
    }

    companion object {
        val GROUPING_TIME = 1000

        @JvmStatic
        fun constructAppVersionString(versionName: String, buildNumber: Int, isBeta: Boolean, isDebug: Boolean): String {
            // Debug takes precedence over beta: version 5.1 with build 42 gives 5.1-42d when
            // debug, 5.1-42b when only beta, and 5.1-42 otherwise.
            return "$versionName-$buildNumber${if (isDebug) "d" else (if (isBeta) "b" else "")}"
        }
    }
}
