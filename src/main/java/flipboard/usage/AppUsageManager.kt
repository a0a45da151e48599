/*
 * Reports app usage through the base usage manager by overriding its hooks for device, user,
 * session and network details, JSON serialization and upload bookkeeping, and adds helpers for
 * crash and sampled performance events. On first access the object records a launch, schedules a
 * launch record for each following midnight, and subscribes to network state so cached events can
 * be uploaded when connectivity returns. The performance helpers check the configured sample rate
 * before they build and submit an event, so devices outside the sample send nothing.
 */
package flipboard.usage

import android.content.Context
import android.telephony.TelephonyManager
import android.text.format.DateUtils
import flipboard.base.JsonHelper
import flipboard.base.toList
import flipboard.experiments.ExperimentBucketing
import flipboard.experiments.ExperimentTracker
import flipboard.io.NetworkAvailable
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.Formatter
import flipboard.toolbox.clamp
import flipboard.toolbox.usage.UsageEvent
import flipboard.toolbox.usage.UsageManager
import java.io.InputStream
import java.io.OutputStream
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

object AppUsageManager : UsageManager(FlipboardManager.instance.appContext, FlipboardManager.instance.networkManager.httpClient) {

    /**
     * Built once on first read and reused by the version override below.
     */
    private val appVersion: String by lazy {
        constructAppVersionString("4.1.1", 4246, false, false)
    }

    /**
     * Set only by recordLaunch and read through the sessionId override; it stays null until the
     * first launch is recorded.
     */
    private var sessionIdValue: String? = null

    init {
        val launchTask = object : TimerTask() {
            override fun run() {
                recordLaunch()
            }
        }

        val now = Calendar.getInstance()
        // The time of day in milliseconds, rounded up to the start of the next minute; seconds are
        // ignored.
        val nowMillis = now.get(Calendar.HOUR_OF_DAY) * DateUtils.HOUR_IN_MILLIS +
                now.get(Calendar.MINUTE) * DateUtils.MINUTE_IN_MILLIS +
                DateUtils.MINUTE_IN_MILLIS
        // Milliseconds from one minute past the current wall-clock minute until the next local
        // midnight. At 23:30 the minute past is 84,660,000 ms, leaving 1,740,000 ms (29 minutes).
        // This targets the next midnight of any weekday.
        val sleepTillMidnight = DateUtils.DAY_IN_MILLIS - nowMillis

        // record app launch when started and every day after
        Timer("usage").schedule(launchTask, sleepTillMidnight, DateUtils.DAY_IN_MILLIS)
        // Records the launch at once, so the session id and launch counters are set before the
        // first timer tick.
        recordLaunch()

        // upload any remaining events if we have connectivity
        FlipboardManager.instance.networkManager.networkState.observe()
                .filter { it is NetworkAvailable }
                .subscribe { networkBecameAvailable() }
    }

    override val sessionId: String? get() {
        return sessionIdValue
    }

    /**
     * Runs on the caller's thread at startup and on the timer thread each midnight, so each call
     * counts as one more launch.
     */
    @JvmStatic fun recordLaunch() {
        val preferences = FlipboardManager.getPreferences()
        // Both counters start from 0 when the preference is missing; the first launch stores 1.
        val launchCount = preferences.getInt("launchCount", 0) + 1
        val currentVersionLaunchCount = preferences.getInt("currentVersionLaunchCount", 0) + 1
        preferences.edit().putInt("launchCount", launchCount).putInt("currentVersionLaunchCount", currentVersionLaunchCount).apply()
        val cal = Calendar.getInstance()
        // Two-digit year, three-digit day of year, and launch count modulo 100. Day 5 with launch
        // count 101 gives a middle part of 005 and an ending of 01.
        sessionIdValue = Formatter.format("%02d-%03d-%02d", cal.get(Calendar.YEAR) % 100, cal.get(Calendar.DAY_OF_YEAR), launchCount % 100)
    }

    /**
     * Must be paired with finishedUpload, or the shared active-request counter stays raised.
     */
    override fun startingUpload() {
        FlipboardManager.instance.networkManager.activeRequests.incrementAndGet()
    }

    override fun finishedUpload() {
        FlipboardManager.instance.networkManager.activeRequests.decrementAndGet()
    }

    override fun serialize(usageEvent: Any): String {
        return JsonHelper.toJson(usageEvent)
    }

    override fun serialize(usageEvent: Any, outputStream: OutputStream) {
        JsonHelper.writeJson(usageEvent, outputStream)
    }

    /**
     * Parses a stream written by the serialize overload above back into events.
     */
    override fun readValues(inputStream: InputStream): List<UsageEvent> {
        return JsonHelper.readJsonValues(inputStream, UsageEvent::class.java).toList()
    }

    override val productType: UsageEvent.ProductType get() {
        return UsageEvent.ProductType.android
    }

    override val udid: String? get() {
        return FlipboardManager.instance.udid
    }

    /**
     * While isFirstLaunch is true, currentUser is not read and the id is 0.
     */
    override val userId: Long get() {
        return if (!FlipboardManager.instance.isFirstLaunch) FlipboardManager.instance.currentUser.uid.toLong() else 0L
    }

    override val version: String get() {
        return appVersion
    }

    override val appMode: String get() {
        return FlipboardManager.instance.deviceClass
    }

    override val activatedVersion: String get() {
        return FlipboardManager.instance.versionName
    }

    override val runningExperiments: String get() {
        return ExperimentTracker.getExperimentIds()
    }

    override val isChina: Boolean get() {
        return false
    }

    /**
     * Returns true or null, never false, so a missing or false preference gives null.
     */
    override val fromBriefing: Boolean? get() {
        return if (FlipboardManager.getPreferences().getBoolean(FlipboardManager.fromBriefingExtra, false)) true else null
    }

    override val referringCampaign: String? get() {
        return FlipboardManager.getPreferences().getString(FlipboardManager.campaignExtra, null)
    }

    /**
     * Falls back to the stored locale only when there is no current edition or it has no locale.
     */
    override val contentGuideEdition: String? get() {
        return FlipboardManager.instance.currentEdition?.locale ?: FlipboardManager.getPreferences().getString("content_guide_locale", null)
    }

    override val usageUrl: String get() {
        return ConfigSettingStore.config.UsageV2Host
    }

    override val networkOperatorName: String get() {
        val tm = FlipboardManager.instance.appContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        return tm.networkOperatorName
    }

    override val network: String get() {
        return FlipboardManager.instance.networkManager.getNetworkType()
    }

    /**
     * Caches the event directly through addToCache instead of calling submit. It fills the event
     * from the last section, item, URL and screen recorded in crashInfo, with the exception class
     * as type and the thread name as target_id.
     */
    fun reportCrash(thread: Thread, ex: Throwable) {
        addToCache(listOf(UsageEvent.create(UsageEvent.EventAction.crash_report, UsageEvent.EventCategory.general)
                .set(UsageEvent.CommonEventData.section_id, FlipboardManager.instance.crashInfo.lastSectionId)
                .set(UsageEvent.CommonEventData.item_id, FlipboardManager.instance.crashInfo.lastItemId)
                .set(UsageEvent.CommonEventData.url, FlipboardManager.instance.crashInfo.lastItemSourceUrl)
                .set(UsageEvent.CommonEventData.nav_from, FlipboardManager.instance.crashInfo.lastEnteredScreen)
                .set(UsageEvent.CommonEventData.type, ex.javaClass.name)
                .set(UsageEvent.CommonEventData.target_id, thread.name)))
    }

    private fun getPerformanceSampleRate(): Float {
        val sampleRate: Float
        if ("store" == "play-beta") {
            sampleRate = 1.0f
        } else {
            // Keeps the configured rate within 0 to 1, so 1.5 becomes 1 and -0.2 becomes 0.
            sampleRate = ConfigSettingStore.config.PerformanceUsageSample.clamp(0.0f, 1.0f)
        }
        return sampleRate
    }

    /**
     * Reads the rate fresh on each call, so a config change takes effect on the next event.
     */
    @JvmStatic fun shouldSamplePerformance(): Boolean {
        val sampleRate = getPerformanceSampleRate()

        return when {
            sampleRate == 0f -> false
            sampleRate == 1f -> true
            else -> {
                // Scales the rate to thousandths, so 0.25 becomes 250. That value is passed with
                // the device udid and 1000 to the bucketing check.
                ExperimentBucketing.isInBucketRange(
                    0,
                    FlipboardManager.instance.udid,
                    1000,
                    1,
                    (sampleRate * 1000f).toInt()
                )
            }
        }
    }

    @JvmStatic fun reportPerformance(eventAction: UsageEvent.EventAction,
                                     pageType: String?, pageId: String?,
                                     pagePartnerId: String?, targetPartnerId: String?,
                                     pageUsageIdentifier: String?,
                                     usedTime: Long) {
        if (shouldSamplePerformance()) {
            // Sets stream_id to null explicitly, and stores the current sample rate and a count of
            // 1 on the event.
            val event = UsageEvent.create(eventAction, UsageEvent.EventCategory.performance).apply {
                set(UsageEvent.CommonEventData.type, pageType)
                set(UsageEvent.CommonEventData.stream_id, null)
                set(UsageEvent.CommonEventData.section_id, pageId)
                set(UsageEvent.CommonEventData.partner_id, pagePartnerId)
                set(UsageEvent.CommonEventData.item_partner_id, targetPartnerId)
                set(UsageEvent.CommonEventData.url, pageUsageIdentifier)
                set(UsageEvent.CommonEventData.time_spent, usedTime)
                set("sample_rate", getPerformanceSampleRate())
                set("count", 1)
            }
            event.submit()
        }
    }

    /**
     * Uses the same sampling check as reportPerformance, but sets only the type, the count and the
     * sample rate.
     */
    @JvmStatic fun reportPerformanceCount(eventAction: UsageEvent.EventAction, type: String?) {
        if (shouldSamplePerformance()) {
            UsageEvent.create(eventAction, UsageEvent.EventCategory.performance).apply {
                set(UsageEvent.CommonEventData.type, type)
                set("count", 1)
                set("sample_rate", getPerformanceSampleRate())
                submit()
            }
        }
    }
}
