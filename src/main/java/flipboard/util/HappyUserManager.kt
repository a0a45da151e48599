/*
 * Keeps happy-user signals in the app's shared preferences and checks them against remote config
 * thresholds in isHappyUser. Flip events sent through emitUpdate go into a serialized subject, are
 * grouped into lists by TimeBuffer on the io scheduler, and FlipCountIncrementer adds each list's
 * size to the stored count. recordCrash, called by CrashHandler, stamps the crash time and clears
 * the flip and detail-view counters, while recordAppLaunch keeps a rolling set of launch times.
 * The rate-pending flag is a one-shot that consumeRatePending clears as it reads it.
 */
package flipboard.util

import android.annotation.SuppressLint
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.toolbox.rx.TimeBuffer
import flipboard.toolbox.subscribeOnIo
import rx.subjects.PublishSubject
import java.util.concurrent.TimeUnit

object HappyUserManager {
    private val lastCrashKey = "happy_user_key_last_crash"
    internal val flipsSinceCrashKey = "happy_user_key_flips_since_last_crash"
    val detailViewsKey = "happy_user_key_detail_views_since_last_crash"
    private val appLaunchesKey = "active_user_key_app_launches"
    val rateStateKey = "rate_state"
    val rateLaunchKey = "rate_launch"
    val rateTimeKey = "rate_time"

    val yesValue = "yes"
    val noValue = "no"
    val laterValue = "later"

    /**
     * Serialized so that emitUpdate may be called from any thread.
     */
    private val subject = PublishSubject.create<Any>().toSerialized()
    /**
     * Only sent as the event value; the counter uses nothing but the batch size.
     */
    private val lock = Any()
    private var ratePending = false

    init {
        subject.onBackpressureBuffer().subscribeOnIo()
                .compose(TimeBuffer.TimeBufferTransformer<Any>(TimeUnit.SECONDS))
                .subscribe(FlipCountIncrementer)
    }

    @SuppressLint("CommitPrefEdits")
    fun recordCrash() {
        // commit writes synchronously, so the record is stored before CrashHandler hands the crash
        // on to the default handler.
        FlipboardManager.instance.preferences.edit()
                .putLong(lastCrashKey, System.currentTimeMillis())
                .remove(flipsSinceCrashKey)
                .remove(detailViewsKey)
                .commit()
    }

    fun emitUpdate() {
        subject.onNext(lock)
    }

    @JvmStatic
    fun incrementDetailViews() {
        FlipboardManager.instance.preferences.edit().putInt(detailViewsKey, FlipboardManager.instance.preferences.getInt(detailViewsKey, 0) + 1).apply()
    }

    fun recordAppLaunch() {
        val launches = FlipboardManager.instance.preferences.getStringSet(appLaunchesKey, HashSet<String>())
        val config = ConfigSettingStore.getConfig()
        // 86400000 ms = one day
        val stillApplicable = launches!!.map(String::toLong).filter {
            // With an ActiveUserMinimumAppUsesPeriod of 7, only timestamps from the last 7 days
            // are kept.
            System.currentTimeMillis() - it < 86400000L * config.ActiveUserMinimumAppUsesPeriod
        }.map(Long::toString).toMutableSet()
        // stillApplicable is a new set, so the set returned by getStringSet is left unmodified;
        // two launches in the same millisecond become one entry.
        stillApplicable.add(System.currentTimeMillis().toString())
        FlipboardManager.instance.preferences.edit().putStringSet(appLaunchesKey, stillApplicable).apply()
    }

    @Synchronized fun markRatePending() {
        ratePending = true
    }

    @Synchronized fun consumeRatePending(): Boolean {
        val pending = ratePending
        ratePending = false

        return pending
    }


    /**
     * Returns false at the first unmet threshold. With no crash on record, the first call stores
     * the current time, so a new user fails until HappyUserMinimumDaysSinceLastCrash days pass;
     * with a minimum of 3, a check 2 days later still fails. Launch timestamps are pruned only by
     * recordAppLaunch, so the launch count can include launches older than the period.
     */
    fun isHappyUser(): Boolean {
        val prefs = FlipboardManager.instance.preferences
        val config = ConfigSettingStore.getConfig()
        // Never crashed before, store a last crash time now for the next check
        var lastCrash = prefs.getLong(lastCrashKey, 0)
        if (lastCrash == 0.toLong()) {
            lastCrash = System.currentTimeMillis()
            FlipboardManager.instance.preferences.edit().putLong(lastCrashKey, lastCrash).apply()
        }
        // Check days since crash
        if (System.currentTimeMillis() - lastCrash < config.HappyUserMinimumDaysSinceLastCrash * 86400000L) {
            return false
        }

        // Check flips since crash
        val flipsSinceCrash = prefs.getInt(flipsSinceCrashKey, 0)
        if (flipsSinceCrash < config.HappyUserMinimumFlipsSinceLastCrash) {
            return false
        }

        // Check detail views since crash
        val detailViewsSinceCrash = prefs.getInt(detailViewsKey, 0)
        if (detailViewsSinceCrash < config.HappyUserMinimumDetailViewsSinceLastCrash) {
            return false
        }

        if (config.HappyUserHasOwnLocale && !FlipboardUtils.shouldShowComposeWarning()) return false

        // Make sure they have at least the given number of non-Flipboard services.
        if (FlipboardManager.instance.configServices.filter { it.id != "flipboard" }.size < config.HappyUserMinimumConnectedServices) {
            return false
        }

        // Check the number of recorded app launches
        if (FlipboardManager.instance.preferences.getStringSet(appLaunchesKey, setOf())!!.size < config.ActiveUserMinimumAppUsesLastPeriod) {
            return false
        }

        // Check the number of magazines
        val user = FlipboardManager.instance.currentUser
        if (user.magazines.size < config.ActiveUserMinimumMagazineCount) {
            return false
        }

        if (config.ActiveUserHasAccount) {
            if (FlipboardManager.instance.currentUser.findMagazine("flipboard") == null) {
                return false
            }
        }

        return true
    }
}
