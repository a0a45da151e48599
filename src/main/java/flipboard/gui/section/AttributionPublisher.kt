/*
 * Shows a feed item's attribution as styled text. bind stores the section and item, then
 * updateText rebuilds the text through SectionCoverHelper.buildAttribution, with a colour chosen
 * from the inverted flag. setInverted changes the colour scheme after binding.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.model.FeedItem
import flipboard.service.Section

class AttributionPublisher : FLTextView, AttributionItem {

    private var feedItem: FeedItem? = null
    private var section: Section? = null
    private var inverted: Boolean = false

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun bind(section: Section, feedItem: FeedItem) {
        this.feedItem = feedItem
        this.section = section
        updateText()
    }

    private fun updateText() {
        // Text colour and author colour always get the same value: white when inverted, light gray
        // otherwise. If this runs before bind, section and feedItem are passed as null.
        val authorColor: Int

        if (inverted) {
            setTextColor(ContextCompat.getColor(context, R.color.white))
            authorColor = ContextCompat.getColor(context, R.color.white)
        } else {
            setTextColor(ContextCompat.getColor(context, R.color.text_lightgray))
            authorColor = ContextCompat.getColor(context, R.color.text_lightgray)
        }
        val text = SectionCoverHelper.buildAttribution(context, section, feedItem, authorColor)
        setText(text)
    }

    override fun setInverted(newInverted: Boolean) {
        // Passing the current value does nothing, so repeated calls don't rebuild the text.
        if (inverted != newInverted) {
            inverted = newInverted
            updateText()
        }
    }
}
