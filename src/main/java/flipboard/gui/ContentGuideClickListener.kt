/*
 * Opens the section for a tapped content guide row through Navigator, using the feed item's remote
 * id, type, title, service and image; a row whose remoteid is null does nothing on tap.
 */
package flipboard.gui

import android.view.View
import flipboard.model.FeedItem
import flipboard.util.Navigator

/**
 * Common navigation listener for content guide items
 */
class ContentGuideClickListener(
    private val item: FeedItem,
    private val adapter: ContentGuideAdapter,
    private val rowItem: ContentGuideAdapter.ContentGuideItem2
) : View.OnClickListener {

    override fun onClick(view: View) {
        item.remoteid?.let {
            Navigator.addAndOpenSection(
                    adapter.activity, it,
                    item.feedType,
                    item.title,
                    item.service,
                    item.image?.image,
                    "fast_section_switcher"
            )
        }
    }
}
