/*
 * Converts the feed item's text from HTML to plain text through WebUtils; a null text yields null.
 */
package flipboard.model

import flipboard.toolbox.WebUtils

private class FeedItemPlainTextLazy(private val feedItem: FeedItem) : () -> String? {
    override fun invoke(): String? {
        return feedItem.text?.let { WebUtils.htmlToText(it) }
    }
}
