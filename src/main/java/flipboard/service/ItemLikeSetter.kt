/*
 * Sets the item's liked state to the opposite of wasLiked, whatever value arrives.
 */
package flipboard.service

import flipboard.model.FeedItem
import rx.functions.Action1

class ItemLikeSetter(private val item: FeedItem, private val wasLiked: Boolean) : Action1<Any?> {

    override fun call(t: Any?) {
        item.setLiked(!wasLiked)
    }
}
