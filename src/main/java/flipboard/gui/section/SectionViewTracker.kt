/*
 * Keeps viewing state for one section session: a start time with paused time subtracted, flip and
 * tap counters, and item sets that let each display or impression event go out at most once per
 * item per tracker. Callers set the public fields directly, and resume folds the pause since
 * pausedAt into the elapsed-time math.
 */
package flipboard.gui.section

import android.os.SystemClock

import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.toolbox.rx.EventSubject
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker

class SectionViewTracker {

    var startTime: Long = 0L

    var lastIndex = 0

    var count: Int = 0

    var lastEventTime: Long = 0L

    var isPaused: Boolean = false

    var pausedAt: Long = 0L

    private var pausedDuration: Long = 0L

    val seenItems: HashSet<FeedItem> = HashSet<FeedItem>()

    private val displayedItems: HashSet<FeedItem> = HashSet<FeedItem>()

    val visibleItems: HashSet<FeedItem> = HashSet<FeedItem>()

    private val impressedItems: HashSet<FeedItem> = HashSet<FeedItem>()

    // Time since start, not counting time spent paused
    fun getElapsedTime(): Long {
        return SystemClock.elapsedRealtime() - startTime - pausedDuration
    }

    fun resume() {
        // A zero pausedAt means no pause was recorded. Example: start 1000, paused at 5000,
        // resumed at 8000 adds 3000, so at 10000 getElapsedTime returns 6000.
        if (pausedAt > 0) {
            pausedDuration += SystemClock.elapsedRealtime() - pausedAt
        }
        isPaused = false
    }

    fun logItemDisplay(section: Section, item: FeedItem, index: Int) {
        // Deduplication uses FeedItem equality; this set is separate from impressedItems, so one
        // item can log both a display and an impression.
        if (!displayedItems.contains(item)) {
            displayedItems.add(item)
            UsageEvent.create(UsageEvent.EventAction.display_item, UsageEvent.EventCategory.general)
                    .set(UsageEvent.CommonEventData.section_id, section.tocSection.remoteid)
                    .set(UsageEvent.CommonEventData.partner_id, section.meta.partnerId)
                    .set(UsageEvent.CommonEventData.item_partner_id, item.partnerID)
                    .set(UsageEvent.CommonEventData.display_style, "story_roundup")
                    .set(UsageEvent.CommonEventData.type, section.tocSection.feedType)
                    .set(UsageEvent.CommonEventData.view_count, index)
                    .submit()
        }
    }

    fun logItemImpression(section: Section, item: FeedItem) {
        if (!impressedItems.contains(item)) {
            impressedItems.add(item)
            UsageTracker.submitDisplayItem(section, item)
        }
    }

    companion object {
        /**
         * Shared by every tracker and exposed to Java as a static field.
         */
        @JvmField
        val trackers = EventSubject<SectionItemState>()
    }

    /**
     * Session counters reported when the section session ends: pages flipped, items tapped, and
     * time spent on this section's items outside the section view (posted to trackers).
     */
    var flipCount: Int = 0

    var tapCount: Int = 0

    var extraTimeSpent: Long = 0L
}
