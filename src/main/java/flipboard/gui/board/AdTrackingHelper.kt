/*
 * Top-level functions that report ad video events: each sends a metric through AdManager, and the
 * quartile, pause and fullscreen events also request the matching URLs from the first Tracking
 * entry that has them. fireQuartileTracking needs a caller-owned BooleanArray that remembers which
 * of the five segments have fired, so the caller must keep the same array across calls for one ad.
 * @Synchronized on top-level functions makes them static synchronized methods of one file class,
 * so all four share a single lock.
 */
package flipboard.gui.board

import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import flipboard.util.HttpUtil
import flipboard.model.Ad
import flipboard.model.AdMetricValues
import flipboard.model.Tracking
import flipboard.service.AdManager
import flipboard.service.FlipboardManager
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

/**
 * Fires tracking pixels, along with logging item impressions, for the given AdMetricValues.
 */
@Synchronized
fun fireQuartileTracking(position: Int, adMetricValue: AdMetricValues?, trackingList: List<Tracking>?, firedQuartileImpressions: BooleanArray, spaVersion: Boolean) {
    // Positions outside 0..100 throw IllegalStateException from check.
    check(position in 0..100) { "Position percentage is wrong $position" }
    // Integer division maps the percentage to a segment index, e.g. 60 gives 2 (midpoint), 99
    // gives 3, and only 100 gives 4 (complete).
    val quartile = position / 25
    // Index 4 is reached at position 100, so the flags array needs at least five entries.
    for (i in quartile downTo 0) { // Fire tracking pixels for current and all prior quartile segments
        if (!firedQuartileImpressions[i]) {
            if (adMetricValue != null) {
                firedQuartileImpressions[i] = true
                AdManager.trackAdViewWithFlag(adMetricValue.getImpressionForPosition(i), null, false, spaVersion)
                if (trackingList != null) {
                    when (i) {
                        // Only the first Tracking entry with a non-null list for this event is
                        // used; later entries are ignored.
                        0 -> fireTrackingUrls(trackingList.find { it.start != null }?.start)
                        1 -> fireTrackingUrls(trackingList.find { it.firstQuartile != null }?.firstQuartile)
                        2 -> fireTrackingUrls(trackingList.find { it.midpoint != null }?.midpoint)
                        3 -> fireTrackingUrls(trackingList.find { it.thirdQuartile != null }?.thirdQuartile)
                        4 -> fireTrackingUrls(trackingList.find { it.complete != null }?.complete)
                    }
                }
            }
        } else {
            // Stops at the first segment already fired, since earlier ones were fired with it,
            // e.g. after 30 (segments 0 and 1), a call at 80 fires 3 and 2, then stops.
            break
        }
    }
}

@Synchronized
fun firePauseTracking(adMetricValue: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?) {
    AdManager.trackAdView(adMetricValue?.pause, ad, true)
    fireTrackingUrls(trackingList?.find { it.pause != null }?.pause)
}

@Synchronized
fun fireFullscreenTracking(adMetricValue: AdMetricValues?, ad: Ad?, trackingList: List<Tracking>?) {
    AdManager.trackAdView(adMetricValue?.tap_to_expand, ad, true)
    fireTrackingUrls(trackingList?.find { it.fullscreen != null }?.fullscreen)
}

@Synchronized
fun fireRewindTracking(adMetricValue: AdMetricValues?, ad: Ad?) {
    AdManager.trackAdView(adMetricValue?.rewind, ad, true)
}

/**
 * Requests each tracking URL asynchronously; responses are ignored.
 */
private fun fireTrackingUrls(urls: List<String>?) {
    if (urls != null) {
        // A null list does nothing; each URL gets its own asynchronous request.
        urls.forEach { url ->
            val client = FlipboardManager.getInstance().networkManager.httpClient
            val request = HttpUtil.newRequestBuilder().url(url).build()
            FirebasePerfOkHttpClient.enqueue(client.newCall(request), object : Callback {
                override fun onResponse(call: Call, response: Response) {
                    // Closing the response releases its connection; the body is not read.
                    response.close()
                }

                override fun onFailure(call: Call, e: IOException) {
                    // Failures are only printed; the segment flag was already set, so the URL is
                    // not requested again.
                    e.printStackTrace()
                }
            })
        }
    }
}
