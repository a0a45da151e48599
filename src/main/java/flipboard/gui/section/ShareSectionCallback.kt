/*
 * Handles the result of shortening a section link for sharing. It takes the first string of the
 * returned pair as the URL, wraps it with the section's title in a section-type FeedItem, and
 * passes that to SocialActions.share.
 */
package flipboard.gui.section

import android.util.Pair
import flipboard.activities.FlipboardActivity
import flipboard.model.FeedItem
import flipboard.util.SocialActions
import rx.functions.Action1

internal class ShareSectionCallback(private val activity: FlipboardActivity,
                                    private val view: SectionView
) : Action1<Any> {

    override fun call(shareUrls: Any) {
        val pair = shareUrls as Pair<*, *>
        val sharedUrl = pair.first as String

        val item = FeedItem()
        item.sourceURL = sharedUrl
        item.type = FeedItem.TYPE_SECTION
        item.title = view.section.title
        SocialActions.share(activity, item, view.section, "layout")
    }

}
