/*
 * Builds a lazily created Retrofit client for the ad server and forwards the public static calls
 * to it. Every request passes through two interceptors: the first adds device, user, build and
 * advertising-ID query parameters and a User-Agent header, and the second records the final URL in
 * crash info. adQuery, adImpression and adClick first check optional internal override lambdas and
 * return the override's result when it is non-null. The advertising ID and its limit-ad-tracking
 * flag are cached in object state, so the lookup runs at most until one succeeds or three attempts
 * have thrown.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.activities.SettingsFragment
import flipboard.app.R
import flipboard.base.ResponseConverterFactory
import flipboard.model.FlintObject
import flipboard.toolbox.ScreenUtil
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import flipboard.util.FlipLog
import flipboard.util.FlipboardUtils
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import rx.Observable

/**
 * Provides a client for the adserver (Flint) API's.
 */
object AdNetwork {

    /**
     * Cached advertising ID; once set, every later request sends it and skips the lookup.
     */
    var advertisingId: String? = null
    var isLimitAdTracking = false
    /**
     * Counts lookups that threw an exception; once it reaches 3, no further lookup is tried.
     */
    var advertisingIdAttempts: Int = 0

    private val deviceInfoInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            var url = chain.request().url()
            // Rebuilds the original URL, so existing query parameters are kept and these are
            // appended.
            url = url.newBuilder().also { builder ->
                val user = FlipboardManager.instance.currentUser
                val userId = user.uid
                builder.addQueryParameter("device", FlipboardManager.instance.flapClient.device)
                builder.addQueryParameter("user_id", userId)
                builder.addQueryParameter("model", FlipboardManager.instance.flapClient.model)
                builder.addQueryParameter("ver", FlipboardManager.instance.flapClient.version)
                builder.addQueryParameter("udid", FlipboardManager.instance.udid)
                // The user preference overrides the resource default, and the parameter is sent
                // only when the result is true.
                if (FlipboardManager.getPreferences().getBoolean("disable_ad_budgeting", FlipboardManager.instance.resources.getBoolean(R.bool.pref_disable_ad_budgeting_default))) {
                    builder.addQueryParameter("disable_budgeting", "true")
                }
                // Local copy so that an ID fetched below is sent on this same request, while the
                // field write lets later requests skip the lookup.
                var advertisingId = advertisingId
                // The blocking lookup runs on whatever thread executes the request.
                if (advertisingId == null && advertisingIdAttempts < 3) {
                    try {
                        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FlipboardManager.instance.app)
                        // A null result does not increment the counter, so the lookup is tried
                        // again on the next request.
                        if (adInfo != null) {
                            advertisingId = adInfo.id
                            this@AdNetwork.advertisingId = advertisingId
                            isLimitAdTracking = adInfo.isLimitAdTrackingEnabled
                        }
                    } catch (t: Exception) {
                        FlipLog.MAIN.warnThrowable(t)
                        // Only exceptions count: after three requests whose lookup threw, attempts
                        // is 3 and later requests go out without the two advertising parameters.
                        advertisingIdAttempts++
                    }
                }
                // Both parameters are sent together or not at all; limit_ad_tracking is the string
                // "true" or "false".
                advertisingId?.let {
                    builder.addQueryParameter("advertising_id", it)
                    builder.addQueryParameter("limit_ad_tracking", isLimitAdTracking.toString())
                }
            }.build()
            return chain.proceed(chain.request().newBuilder().url(url).also {
                val userAgentInfo = ScreenUtil.getUserAgentPair(FlipboardManager.instance.appContext)
                // The second element of the pair is cast to Boolean; when true, the modified
                // default is only reported, and the header is still set below.
                if (userAgentInfo.second as Boolean) {
                    AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "defaultUserAgent_modified")
                }
                val userAgent = userAgentInfo.first
                // Without a default user agent, no User-Agent header is set here and the event is
                // counted instead.
                if (userAgent != null) {
                    it.header("User-Agent", FlipboardUtils.buildUserAgent(userAgent))
                } else {
                    AppUsageManager.reportPerformanceCount(UsageEvent.EventAction.unwanted, "defaultUserAgent_null")
                }
            }.build())
        }
    }

    private val trackingInterceptor = object : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            // Added after deviceInfoInterceptor, so it runs second and records the URL that
            // already carries the added query parameters.
            FlipboardManager.instance.crashInfo.trackNetworkUrl(request.url().toString())
            return chain.proceed(request)
        }
    }

    /**
     * Created on first use from a builder of the shared HTTP client, so the two interceptors are
     * added only to this copy; the ad server base URL is read once at that moment.
     */
    private val client: FlintNetwork by lazy {
        val clone = FlipboardManager.instance.networkManager.httpClient.newBuilder()
        val interceptors = clone.interceptors()
        interceptors.add(deviceInfoInterceptor)
        interceptors.add(trackingInterceptor)
        val client = clone.build()
        AdNetwork.newRetrofitBuilder(client).build().create(FlintNetwork::class.java)
    }

    /**
     * Provides a configured [Retrofit.Builder] which talks to the Flint server.
     */
    @JvmStatic
    fun newRetrofitBuilder(client: OkHttpClient): Retrofit.Builder {
        val builder = Retrofit.Builder()
        builder.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
        builder.client(client)
        // The preference wins over the default, and the non-null assertion throws if the stored
        // value is null.
        var endpoint = FlipboardManager.getPreferences().getString("adserver_baseurl", SettingsFragment.defaultAdServerUrl())!!
        // Retrofit requires a base URL that ends in a slash, so for example an endpoint ending in
        // "v1" becomes "v1/".
        if (!endpoint.endsWith("/")) {
            endpoint += "/"
        }
        builder.baseUrl(endpoint)
        builder.addConverterFactory(ResponseConverterFactory())
        return builder
    }

    /**
     * Each override replaces its network call only when it returns a non-null Observable; a null
     * return falls through to the real request.
     */
    internal var adQueryOverride: (() -> Observable<FlintObject>?)? = null
    internal var adImpressionOverride: ((String, String) -> Observable<FlintObject>?)? = null
    internal var adClickOverride: ((String) -> Observable<FlintObject>?)? = null

    /**
     * Fetch ad objects from Flint.
     */
    @JvmStatic
    fun adQuery(
            sectionId: String,
            partnerId: String?,
            topicFeedIds: List<String>?,
            pageIndex: Int,
            adOverride: String?,
            orderOverride: String?,
            impressionValue: String?,
            impressionEvent: String?,
            impressionTimestamp: Long?,
            pagesSinceLastAd: Int?,
            subscriptionStatus: String?,
            connectionType: String?,
            connectionSubtype: Int?,
            rootTopic: String?,
            disableFrequencyCapping: Boolean?,
            refresh: Boolean?
    ): Observable<FlintObject> {
        // With the impression override set, a query carrying impressionValue, impressionEvent and
        // impressionTimestamp also triggers it with impressionValue and impressionEvent; its
        // result is ignored.
        adImpressionOverride?.let { lambda ->
            if (impressionValue != null && impressionEvent != null && impressionTimestamp != null) {
                lambda(impressionValue, impressionEvent)
            }
        }
        // When the query override returns null, the normal request is made below.
        adQueryOverride?.let {
            it()?.let {
                return it
            }
        }
        // Every argument is passed to the Retrofit interface unchanged.
        return client.adQuery(sectionId, partnerId, topicFeedIds,
                pageIndex, adOverride, orderOverride, impressionValue, impressionEvent, impressionTimestamp, pagesSinceLastAd,
                subscriptionStatus, connectionType, connectionSubtype, rootTopic, disableFrequencyCapping, refresh)
    }

    /**
     * Track an ad metric.
     */
    @JvmStatic
    fun adMetric(
            metric: String,
            duration: Long,
            timestamp: Long,
            numUniquesDisplayed: Int?,
            numEngagements: Int?,
            expandMode: Int?
    ): Observable<FlintObject> {
        // No override applies here, so every metric goes to the server.
        return client.adMetric(metric, duration, timestamp, numUniquesDisplayed, numEngagements, expandMode)
    }

    /**
     * Track an ad impression.
     */
    @JvmStatic
    fun adImpression(
            value: String,
            event: String,
            timestamp: Long
    ): Observable<FlintObject> {
        // The same lambda is also invoked from adQuery, so an override sees impressions from both
        // paths.
        adImpressionOverride?.let {
            it(value, event)?.let {
                return it
            }
        }
        return client.adImpression(value, event, timestamp)
    }

    /**
     * Track an ad click.
     */
    @JvmStatic
    fun adClick(
            value: String,
            timestamp: Long
    ): Observable<FlintObject> {
        adClickOverride?.let {
            it(value)?.let {
                return it
            }
        }

        // Reached when no click override is set or it returned null.
        return client.adClick(value, timestamp)
    }
}
