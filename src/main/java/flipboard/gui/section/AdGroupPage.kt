package flipboard.gui.section

import android.content.Context
import android.view.View
import flipboard.model.Ad
import flipboard.service.Section

/**
 * Image page showing an ad, with its header hidden.
 */
class AdGroupPage(context: Context, group: SectionPageGroup, section: Section, navFrom: String, val ad: Ad)
    : SectionPage(context, group, section, null, navFrom) {

    init {
        // headerView may be null; the safe call skips hiding it then.
        headerView?.visibility = View.GONE
        imagePage = true
    }
}
