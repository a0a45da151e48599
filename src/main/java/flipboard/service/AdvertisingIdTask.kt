/*
 * Builds and submits an app-enter usage event tagged with the target id. When Play services return
 * advertising info, the event also gets the advertising id and its limit-tracking flag. Lookup
 * failures other than IOException mark the advertising id unavailable on the manager. Any pending
 * navigation source is attached and then cleared, and the event is submitted whether or not the
 * lookup succeeded.
 */
package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

internal class AdvertisingIdTask(private val flipboardManager: FlipboardManager, private val targetId: String?) :
        Runnable {

    override fun run() {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        try {
            // This call blocks, so the task is meant to run off the main thread.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(flipboardManager.appContext)
            if (info == null) {
                // A null info or either Play services exception sets advertisingIdUnavailable; an
                // IOException only prints its stack trace.
                flipboardManager.advertisingIdUnavailable = true
            } else {
                usageEvent.set("ads_tracking_id", info.id)
                usageEvent.set("limit_ads_tracking", info.isLimitAdTrackingEnabled)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: com.google.android.gms.common.GooglePlayServicesNotAvailableException) {
            flipboardManager.advertisingIdUnavailable = true
        } catch (e: com.google.android.gms.common.GooglePlayServicesRepairableException) {
            flipboardManager.advertisingIdUnavailable = true
        }

        // Attach the pending navigation source once, then clear it
        if (flipboardManager.pendingNavFrom != null) {
            usageEvent.set(UsageEvent.CommonEventData.nav_from, flipboardManager.pendingNavFrom)
            flipboardManager.pendingNavFrom = null
        }
        // Every path reaches here, because each exception above is caught.
        usageEvent.submit()
    }
}
