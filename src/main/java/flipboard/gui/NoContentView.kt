/*
 * Fills the empty-state placeholder of a section list, choosing its message, subtitle, busy
 * indicator and button from network state, loading state and the section's styles. It implements
 * SectionItemView so it can sit among list items, but the item, action and highlight methods do
 * nothing or return empty results.
 */
package flipboard.gui

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.gui.section.item.SectionItemView
import flipboard.util.Navigator

class NoContentView : LinearLayout, SectionItemView {

    /**
     * Must be assigned before setLoading runs while online and not loading, or reading this
     * lateinit property throws.
     */
    lateinit var section: Section

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    fun setLoading(loading: Boolean) {
        val text = findViewById<View>(R.id.no_content_text) as TextView
        val subtitle = findViewById<View>(R.id.no_content_subtitle) as TextView
        val loadingView = findViewById<View>(R.id.no_content_busy) as FLBusyView
        val button = findViewById<View>(R.id.no_content_button) as FLButton

        // The branches are checked in order, so being offline wins over loading, and loading wins
        // over any section style.
        if (!FlipboardManager.instance.networkManager.connected) {
            // This branch leaves the subtitle and button visibility as they were.
            text.setText(R.string.network_not_available)
        } else if (loading) {
            text.setText(R.string.loading)
            subtitle.visibility = View.GONE
            loadingView.visibility = View.VISIBLE
            // Returning early keeps the busy view shown and leaves the button untouched.
            return
        } else if (section.hasStyle("sharedWithYou")) {
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.toc_tile_title_size))
            text.setText(R.string.no_shared_articles_title)
            (text.layoutParams as ViewGroup.MarginLayoutParams).setMargins(resources.getDimensionPixelSize(R.dimen.item_space_extra), 0, resources.getDimensionPixelSize(R.dimen.item_space_extra), 0)
            button.visibility = View.GONE
        } else if (section.hasStyle("flipsByFriends")) {
            text.setText(R.string.flip_feed_empty_placeholder)
            subtitle.visibility = View.GONE
            button.visibility = View.VISIBLE
            button.setText(R.string.find_people_to_follow_button)
            button.setOnClickListener { Navigator.openFindPeople(context, FlipboardManager.instance.currentUser.uid, "flip_feed") }
        } else if (section.meta.noItemsText != null) {
            text.text = section.meta.noItemsText
            button.visibility = View.GONE
            subtitle.visibility = View.GONE
        } else {
            text.setText(R.string.toc_no_items_error_msg)
            button.visibility = View.GONE
            subtitle.visibility = View.GONE
        }
        // Every branch except loading reaches this line, so the busy view hides once a final
        // message is set.
        loadingView.visibility = View.GONE
    }

    /**
     * No per-item data is bound; the content comes only from setLoading.
     */
    override fun bind(section: Section, item: FeedItem) {}

    override fun getView(): View = this

    val componentView: Nothing?
        get() = null

    override fun setActionClickListener(action: Int, onClickListener: OnClickListener) {}

    override fun getActionView(action: Int): View? {
        return null
    }

    override fun isActionActive(action: Int): Boolean {
        return false
    }

    override fun isHighlighted(): Boolean = false

    override fun getItem(): Nothing? = null

}
