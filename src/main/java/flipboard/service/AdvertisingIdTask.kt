package flipboard.service

import com.google.android.gms.ads.identifier.AdvertisingIdClient
import flipboard.toolbox.usage.UsageEvent
import java.io.IOException

internal class AdvertisingIdTask(private val flipboardManager: FlipboardManager, private val targetId: String?) :
        Runnable {

    /**
     * Submits one enter/app usage event, adding ad ID fields when they can be read.
     */
    override fun run() {
        val usageEvent = UsageEvent.create(UsageEvent.EventAction.enter, UsageEvent.EventCategory.app)
        usageEvent.set(UsageEvent.CommonEventData.target_id, targetId)
        try {
            // Blocks while querying Play services, so this must run off the main thread.
            val info = AdvertisingIdClient.getAdvertisingIdInfo(flipboardManager.appContext)
            if (info == null) {
                // A null info or either Play services exception marks the manager pending; an
                // IOException only prints its stack trace.
                flipboardManager.isPending = true
            } else {
                usageEvent.set("ads_tracking_id", info.id)
                usageEvent.set("limit_ads_tracking", info.isLimitAdTrackingEnabled)
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: com.google.android.gms.common.GooglePlayServicesNotAvailableException) {
            flipboardManager.isPending = true
        } catch (e: com.google.android.gms.common.GooglePlayServicesRepairableException) {
            flipboardManager.isPending = true
        }

        // Attach the pending navigation source once, then clear it
        if (flipboardManager.currentVersionBundle != null) {
            usageEvent.set(UsageEvent.CommonEventData.nav_from, flipboardManager.currentVersionBundle)
            flipboardManager.currentVersionBundle = null
        }
        usageEvent.submit()
    }
}
