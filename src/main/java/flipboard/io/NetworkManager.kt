/*
 * Tracks whether the device is connected, whether it is on Wi-Fi and whether the app is in the
 * background, together with the user's mobile-data setting. It emits a NetworkAvailable or
 * NetworkUnavailable event on networkState whenever one of these changes; the connectivity
 * receiver, pauseNetwork and resumeNetwork all feed updateState. The OkHttp client it builds
 * refuses requests in the background unless activeRequests is above zero, a count raised by
 * RequestCounter subscriptions and by requestNetwork holds. Responses are requested compressed and
 * unpacked by decodeResponse. The class also hands out named single-thread schedulers and random
 * job ids.
 */
package flipboard.io

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.telephony.TelephonyManager
import flipboard.toolbox.ActivityTracker
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.rx.EventSubject
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import rx.Observable
import rx.Scheduler
import rx.functions.Action0
import rx.schedulers.Schedulers
import java.io.IOException
import java.io.InputStream
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

/**
 * Manage state-related network settings.
 */
class NetworkManager(private val sharedPrefs: SharedPreferences, private val logger: (String) -> Unit, interceptors: List<Interceptor>, networkInterceptors: List<Interceptor>, context : Context) {

    /**
     * Each event reflects isNetworkAvailable and isWifi after the change that triggered it; it is
     * emitted only from setMobileDataSetting and updateState.
     */
    val networkState = EventSubject<NetworkState>()
    /**
     * Starts true, so until the first connectivity broadcast arrives the network is treated as
     * connected.
     */
    var connected = true
    private var wifi = false
    /**
     * The generated setter is renamed so it does not clash on the JVM with setMobileDataSetting
     * below. Assigning the property directly skips saving to preferences and emitting a state.
     */
    @set:JvmName("assignMobileDataSetting") var mobileDataSetting: String? = null
    /**
     * Starts true when no activity has started yet. Only updateState changes it, through
     * pauseNetwork, resumeNetwork and the connectivity receiver.
     */
    @get:JvmName("isBackground") var background = !ActivityTracker.hasStartedActivity()
        private set
    /**
     * Written only by the connectivity receiver, so it stays false until the first broadcast.
     */
    var metered = false
    private val telephonyManager: TelephonyManager
    @JvmField val httpClient: OkHttpClient
    /**
     * Tracked requests plus network holds; the background interceptor reads it to decide whether a
     * request may go out.
     */
    val activeRequests = AtomicInteger()

    init {
        telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // mobileDataSetting is still null here, so any non-null stored or default value counts as
        // a change: it is written back to preferences and a first state is emitted.
        setMobileDataSetting(sharedPrefs.getString("mobile_data", ONDEMAND_VIDEO_ONLY_MODE))

        val clientBuilder = OkHttpClient.Builder()
        clientBuilder.cookieJar(FlipboardCookieJar())
        // Placed at index 0 so it runs before the supplied network interceptors. In the background
        // with a count of zero, the call fails with an IOException instead of reaching the
        // network; with a count of 1 or more it proceeds. The count is read once, before the
        // check.
        clientBuilder.networkInterceptors().add(0, Interceptor { chain ->
            val activeRequestsCount = activeRequests.get()
            val request = chain.request()
            if (background) {
                logger("Background request count is $activeRequestsCount (${request.url()})")
                if (background && activeRequestsCount <= 0) {
                    throw IOException("Network is paused")
                }
            }
            chain.proceed(request)
        })
        // The supplied application interceptors run before any network interceptor, including the
        // pause check.
        clientBuilder.interceptors().addAll(interceptors)
        clientBuilder.networkInterceptors().addAll(networkInterceptors)
        httpClient = clientBuilder.build()

        val connectivityChangeFilter = IntentFilter()
        connectivityChangeFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Only connectivity and Wi-Fi come from the broadcast; the current background value is
        // passed through unchanged.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    // A failing lookup is printed and then handled like a missing service below.
                    val cm = try {
                        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }

                    if (cm != null) {
                        metered = cm.isActiveNetworkMetered
                        val networkInfo = cm.activeNetworkInfo
                        // No active network means disconnected and not Wi-Fi. Any other network
                        // type, mobile or otherwise, counts as not Wi-Fi.
                        val isWifi = networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI
                        val isConnected = networkInfo != null && networkInfo.isConnected
                        updateState(isConnected, background, isWifi)
                    } else {
                        // Without a ConnectivityManager, assume a connected non-Wi-Fi network
                        updateState(true, background, false)
                    }
                }
            }
        }, connectivityChangeFilter)
    }

    /**
     * Saves the setting and emits a new state only when it differs from the current one. Null
     * removes the stored key, so the next NetworkManager reads the default again.
     */
    fun setMobileDataSetting(setting: String?) {
        if (mobileDataSetting != setting) {
            mobileDataSetting = setting
            if (setting == null) {
                sharedPrefs.edit().remove("mobile_data").apply()
            } else {
                sharedPrefs.edit().putString("mobile_data", setting).apply()
            }
            networkState.emit(if (isNetworkAvailable()) NetworkAvailable(isWifi()) else NetworkUnavailable())
        }
    }

    fun isEnabled(): Boolean {
        // DISABLED_MODE makes the network unusable only off Wi-Fi: connected on mobile with
        // "disabled" gives false, while the same setting on Wi-Fi gives true.
        return connected && (wifi || DISABLED_MODE != mobileDataSetting)
    }

    fun isWifi(): Boolean {
        return connected && wifi
    }

    fun <T> trackRequest(requestType: String): Observable.Transformer<T, T> {
        // Applied with compose, so each subscription to the result counts as one active request
        // while it stays subscribed.
        return RequestCounter(requestType)
    }

    fun isNetworkAvailable(): Boolean {
        // Also false while in the background, even when requests are being tracked.
        return isEnabled() && !background
    }

    fun isOndemandMobile(): Boolean {
        // True only for ONDEMAND_MODE, not ONDEMAND_VIDEO_ONLY_MODE, and only off Wi-Fi.
        return isEnabled() && !isWifi() && ONDEMAND_MODE == mobileDataSetting
    }

    fun getNetworkType(): String {
        // Returns "none" when not enabled, which includes mobile data disabled off Wi-Fi.
        // Otherwise it returns "wifi", then the mobile technology name; types not listed in the
        // when fall through to "unknown".
        if (!isEnabled()) {
            return "none"
        } else if (isWifi()) {
            return "wifi"
        } else {
            if (telephonyManager != null) {
                when (telephonyManager.networkType) {
                    TelephonyManager.NETWORK_TYPE_1xRTT -> return "1xRTT"
                    TelephonyManager.NETWORK_TYPE_CDMA -> return "cdma"
                    TelephonyManager.NETWORK_TYPE_EDGE -> return "edge"
                    TelephonyManager.NETWORK_TYPE_EHRPD -> return "ehrpd"
                    TelephonyManager.NETWORK_TYPE_EVDO_0 -> return "evdo_0"
                    TelephonyManager.NETWORK_TYPE_EVDO_A -> return "evdo_a"
                    TelephonyManager.NETWORK_TYPE_EVDO_B -> return "evdo_b"
                    TelephonyManager.NETWORK_TYPE_GPRS -> return "gprs"
                    TelephonyManager.NETWORK_TYPE_HSDPA -> return "hsdpa"
                    TelephonyManager.NETWORK_TYPE_HSPA -> return "hspa"
                    TelephonyManager.NETWORK_TYPE_HSPAP -> return "hspap"
                    TelephonyManager.NETWORK_TYPE_HSUPA -> return "hudpa"
                    TelephonyManager.NETWORK_TYPE_IDEN -> return "iden"
                    TelephonyManager.NETWORK_TYPE_LTE -> return "lte"
                    TelephonyManager.NETWORK_TYPE_UMTS -> return "umts"
                }
            }
            return "unknown"
        }
    }

    fun resumeNetwork() {
        // Keeps connected and Wi-Fi as they are; a state is emitted only if the app was in the
        // background.
        updateState(connected, false, wifi)
    }

    fun pauseNetwork() {
        // Keeps connected and Wi-Fi as they are; a state is emitted only if the app was in the
        // foreground.
        updateState(connected, true, wifi)
    }

    @Synchronized
    fun updateState(newConnected: Boolean, newBackground: Boolean, newWifi: Boolean) {
        // Nothing is emitted when all three values already match, so repeated broadcasts for the
        // same network produce no events.
        val changed = connected != newConnected || background != newBackground || wifi != newWifi
        if (changed) {
            connected = newConnected
            background = newBackground
            wifi = newWifi
            // The fields are set before emitting, so subscribers that read isWifi or
            // isNetworkAvailable see the new state. The emit runs while the lock is held.
            networkState.emit(if (isNetworkAvailable()) NetworkAvailable(isWifi()) else NetworkUnavailable())
        }
    }

    fun logWebRequest(url: String) {
        // Requests to the beacon host are not logged.
        if (!url.startsWith("https://beacon.service.example/")) {
            logger("web request: $url")
        }
    }

    companion object {

        const val ENABLED = "enabled"

        @JvmField
        var ONDEMAND_MODE = "ondemand"

        @JvmField
        var ONDEMAND_VIDEO_ONLY_MODE = "ondemand_video_only"

        @JvmField
        var DISABLED_MODE = "disabled"

        @JvmStatic
        fun newRequestBuilder(): Request.Builder {
            val builder = Request.Builder()
            // Setting Accept-Encoding by hand means OkHttp does not unpack the body itself, which
            // is why decodeResponse handles gzip and deflate.
            builder.header("Accept-Encoding", "gzip, deflate")
            return builder
        }

        @JvmStatic
        fun getJobId(response: Response?): String? {
            // Null when there is no response or when the header is absent.
            return response?.header("FL-JOB-ID")
        }
    }

    /**
     * An inner class, so it counts against this manager's activeRequests.
     */
    inner class RequestCounter<T> internal constructor(private val requestType: String) : Observable.Transformer<T, T> {

        override fun call(downstreamObservable: Observable<T>): Observable<T> {
            return downstreamObservable
                    .doOnSubscribe(object : Action0 {
                        override fun call() {
                            // Raises the count on subscribe, which lets this request pass the
                            // background interceptor.
                            val count = activeRequests.addAndGet(1)
                            logger("Starting background request, count is $count ($requestType)")
                        }
                    })
                    .doOnUnsubscribe(object : Action0 {
                        override fun call() {
                            // Lowers the count on unsubscribe. RxJava 1's subscribe also
                            // unsubscribes after completion or an error, so finished requests give
                            // their count back.
                            val count = activeRequests.decrementAndGet()
                            logger("Ending background request, count is $count ($requestType)")
                        }
                    })
        }
    }

    fun decodeResponse(response: Response?): InputStream {
        // Only warns: the stream is still opened on the UI thread.
        if (ScreenUtil.isOnUiThread()) {
            IOException("warning: opening connection on UI thread").printStackTrace()
        }

        if (response == null) {
            throw IOException("null response")
        }

        val body = response.body() ?: throw IOException("null response entity")

        logger("request input " + response.request().url())
        var inputStream = body.byteStream()
        // Matched by substring with gzip checked before deflate, so a header naming both is read
        // as gzip. A missing header returns the raw stream, and any other value, such as identity,
        // throws.
        val contentEncoding = response.header("Content-Encoding")
        if (contentEncoding != null) {
            when {
                // GZIPInputStream reads the gzip header on construction, so a malformed body fails
                // here with an IOException.
                contentEncoding.contains("gzip") -> inputStream = GZIPInputStream(inputStream)
                contentEncoding.contains("deflate") -> inputStream = InflaterInputStream(inputStream)
                else -> throw IOException("unknown content encoding: $contentEncoding")
            }
        }
        // The caller must close the stream; closing the wrapper closes the body stream too.
        return inputStream
    }

    private val JOB_ID_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789"
    private val random = Random()

    private val schedulers = HashMap<String, Scheduler>()

    /**
     * The scheduler of one background thread named after the work it serves, made on first use;
     * work given under the same name runs in order on that thread.
     */
    @Synchronized
    fun getScheduler(name: String): Scheduler {
        // getOrPut under the lock means concurrent first calls with one name get the same
        // scheduler, e.g. two "sync" calls share one thread named sync.
        return schedulers.getOrPut(name) {
            Schedulers.from(Executors.newSingleThreadExecutor { runnable -> Thread(runnable, name) })
        }
    }

    @Synchronized
    fun generateJobId(): String {
        // Capacity 10 matches the result: two prefix characters plus eight random ones drawn from
        // 36, giving 36^8 possible ids.
        val sb = StringBuilder(10)
        sb.append("a-")
        for (i in 0..7) {
            sb.append(JOB_ID_CHARS[random.nextInt(JOB_ID_CHARS.length)])
        }
        return sb.toString()
    }

    /** Whether the device has a network connection right now (kept up to date by the connectivity receiver). */
    fun isConnected(): Boolean = connected

    /** Whether the user allows no mobile data, so syncs and downloads wait for Wi-Fi. */
    fun isWifiOnly(): Boolean = DISABLED_MODE == mobileDataSetting


    // ---- holding the network open for background work (the widget's refreshes)

    private val appContext: Context = context.applicationContext
    /**
     * Counted apart from activeRequests so releaseNetwork can only take back counts that
     * requestNetwork added, never those of tracked requests.
     */
    private var networkHolds = 0

    /**
     * Lets requests through while the app is in the background, until [releaseNetwork]: a hold
     * counts with the tracked requests the background interceptor looks at.
     */
    @Synchronized
    fun requestNetwork() {
        // Holds do not change background or emit a state; they only let the interceptor pass
        // requests while the count is above zero.
        networkHolds++
        activeRequests.incrementAndGet()
    }

    /** Ends a hold taken with [requestNetwork]; without one it does nothing. */
    @Synchronized
    fun releaseNetwork() {
        // Example: with no hold taken, a stray release leaves activeRequests as it is, so an
        // in-flight tracked request is not cut off.
        if (networkHolds > 0) {
            networkHolds--
            activeRequests.decrementAndGet()
        }
    }

    /** Releases a hold once the stream ends, fails or is unsubscribed (whichever comes first). */
    fun <T> releaseNetworkWhenDone(requestType: String): Observable.Transformer<T, T> {
        return Observable.Transformer { upstream ->
            val released = java.util.concurrent.atomic.AtomicBoolean()
            val release = Action0 {
                // A stream that completes fires both doOnTerminate and doOnUnsubscribe; the flag
                // keeps the hold from being released twice. The transformer takes no hold itself,
                // so it pairs with an earlier requestNetwork.
                if (released.compareAndSet(false, true)) {
                    logger("$requestType done, releasing the network")
                    releaseNetwork()
                }
            }
            upstream.doOnTerminate(release).doOnUnsubscribe(release)
        }
    }

    /** Whether the system restricts background data on the current (metered) network (Data Saver). */
    fun isBackgroundRestricted(): Boolean {
        // The restrict-background status exists only from Android N, so earlier versions report no
        // restriction.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            return false
        }
        // A missing service is treated as unrestricted.
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        // Both conditions are needed: an unmetered network gives false, and so does a metered one
        // where the app is whitelisted or Data Saver is off.
        return cm.isActiveNetworkMetered && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED
    }

    /** Wi-Fi, or a mobile network of the LTE kind. */
    fun isFastConnection(): Boolean {
        // isEnabled keeps LTE from counting when mobile data is disabled; the network type is read
        // from the telephony service on each call.
        return isWifi() || (isEnabled() && telephonyManager.networkType == TelephonyManager.NETWORK_TYPE_LTE)
    }

    /** Connected, but not over Wi-Fi (on a mobile network), so bulk fetches wait. */
    fun isNotOnWifi(): Boolean = isConnected() && !isWifi()
}
