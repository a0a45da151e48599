/*
 * Strips HTML from the feed item's title through WebUtils.htmlToText; a null title gives null
 * without making that call.
 */
package flipboard.model

import flipboard.toolbox.WebUtils

private class FeedItemStrippedTitleLazy(private val feedItem: FeedItem) : () -> String? {
    override fun invoke(): String? {
        return feedItem.title?.let { WebUtils.htmlToText(it) }
    }
}
