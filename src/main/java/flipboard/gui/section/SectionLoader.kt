/*
 * Shows a loading placeholder page for a section. Its page group has no section, the first
 * available template, an unknown-type item and the LOADING page type. Its init adds an inflated
 * NoContentView as an item view, and showLoading and hideLoading switch that view's loading state
 * through FlipboardManager.runOnUiThread.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.View
import flipboard.app.R
import flipboard.gui.NoContentView
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section

/**
 * Placeholder SectionPage that shows a loading state for the section.
 */
class SectionLoader(context: Context, section: Section, navFrom: String)
    :SectionPage(context, SectionPageGroup(null, FlipboardManager.instance.availableTemplates[0], FeedItem(FeedItem.TYPE_UNKNOWN),
        SectionPageGroup.PageType.LOADING), section, null, navFrom) {

    /**
     * availableTemplates must be non-empty when this page is built, since its first template is
     * used.
     */
    var noContentView: NoContentView

    init {
        setBackgroundColor(ContextCompat.getColor(context, R.color.background_light))
        // The view's section is set so that NoContentView has the section this page shows.
        noContentView = View.inflate(context, R.layout.no_content, null) as NoContentView
        noContentView.section = section
        addItemViewHolder(noContentView)
    }

    fun showLoading() {
        FlipboardManager.instance.runOnUiThread { noContentView.setLoading(true) }
    }

    fun hideLoading() {
        FlipboardManager.instance.runOnUiThread { noContentView.setLoading(false) }
    }

    /**
     * Returns false, so this placeholder page opts out of item tracking.
     */
    override fun shouldTrackItems(): Boolean {
        return false
    }
}
