/*
 * Passes only feed items that are groups holding at least one child item; input of any other type
 * throws at the cast.
 */
package flipboard.service

import flipboard.model.FeedItem
import flipboard.toolbox.isNotNullOrEmpty
import rx.functions.Func1

/**
 * A [Func1] to filter group [FeedItem]s
 */
object GroupItemFilter : Func1<Any?, Any?> {
    override fun call(item: Any?): Boolean {
        return (item as FeedItem).isGroup && isNotNullOrEmpty(item.items)
    }
}
