/*
 * Checks the server's reply to a like or unlike. A failed reply throws, while a good one is logged
 * as a usage event, reported for ads and passed on to the current user.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.model.FlapObjectResult
import flipboard.toolbox.usage.UsageEvent
import flipboard.usage.UsageTracker
import rx.functions.Action1
import java.io.IOException

class LikeResultHandler(
    private val liked: Boolean,
    private val section: Section,
    private val item: FeedItem,
    private val sourceItem: FeedItem,
    private val navFrom: String
) : Action1<Any?> {

    override fun call(t: Any?) {
        val result = t as FlapObjectResult<*>
        // A reply counts as good only when the success flag is set and the code is 200; otherwise
        // an IOException is thrown with the server's error message.
        if (!result.success || result.code != 200) {
            throw IOException(result.errormessage)
        } else {
            // The service comes from sourceItem, while section and item describe where the like
            // happened.
            UsageTracker.itemEvent(
                UsageEvent.EventCategory.item,
                if (liked) UsageEvent.EventAction.like else UsageEvent.EventAction.unlike,
                section,
                item,
                sourceItem.service
            ).set(UsageEvent.CommonEventData.nav_from, navFrom).submit()

            val adMetricValues = item.getAdMetricValues()
            // Only likes, never unlikes, report the ad's like metric, and only for items that have
            // ad metric values.
            if (liked && adMetricValues != null) {
                AdManager.trackAdView(
                    adMetricValues.like,
                    item.flintAd,
                    true
                )
            }
            FlipboardManager.instance.currentUser.onItemLiked(liked)
        }
    }
}
