/*
 * Counts an unwanted shorten_url_timeout performance event when given a TimeoutException; any
 * other value has no effect.
 */
package flipboard.service

import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.AppUsageManager
import rx.functions.Action1
import java.util.concurrent.TimeoutException

/**
 * A [Action1] to handle shorten url timeout
 */
object ShortenUrlTimeoutHandler : Action1<Any?> {
    override fun call(t: Any?) {
        if (t is TimeoutException) {
            AppUsageManager.reportPerformanceCount(
                    UsageEvent.EventAction.unwanted,
                    "shorten_url_timeout"
            )
        }
    }
}
