/*
 * Shows either a zero-state panel or a cover built from a feed item, both inflated from one layout
 * into this frame. Callers fill the panels with setZeroState and setCover and choose which one is
 * visible with setStates.
 */
package flipboard.gui

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.gui.section.SectionCoverHelper
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager

class ProfileCoverView(context: Context) : FrameLayout(context) {

    private val zeroStateLayout: View by bindView(R.id.zero_state_layout)
    private val zeroStateImage: ImageView by bindView(R.id.zero_state_image)
    private val zeroStateTitleTextView: TextView by bindView(R.id.zero_state_title)
    private val zeroStateSubtitleTextView: TextView by bindView(R.id.zero_state_subtitle)
    private val coverLayout: View by bindView(R.id.profile_cover_layout)
    private val coverImage: ImageView by bindView(R.id.profile_cover_image)
    private val coverTitleTextView: TextView by bindView(R.id.profile_cover_title)
    private val coverPublisherTextView: TextView by bindView(R.id.profile_cover_publisher)

    init {
        LayoutInflater.from(context).inflate(R.layout.profile_cover_view, this)
    }

    fun setZeroState(drawable: Drawable?, title: String?, subtitle: String?) {
        zeroStateImage.setImageDrawable(drawable)
        zeroStateTitleTextView.setTextOrHide(title)
        zeroStateSubtitleTextView.setTextOrHide(subtitle)
    }

    fun setCover(item: FeedItem?) {
        // A null item loads a null image source and passes null titles to setTextOrHide.
        ImageManager.createBuilder(context).placeholder(R.color.cover_placeholder_background).load(item?.getAvailableImage()).loadInto(coverImage)
        coverTitleTextView.setTextOrHide(item?.title)
        // The publisher line prefers the author section link's title. It falls back to
        // SectionCoverHelper.getSourceLabel when that title is missing or contains the
        // "cdn.appvendor.example" string, and to null when the item itself is null.
        var authorLabel = item?.getAuthorSectionLink()?.title
        // If the author label looks like a url, use the label from the section source instead
        if (authorLabel?.contains("cdn.appvendor.example") == true) authorLabel = null
        coverPublisherTextView.setTextOrHide(authorLabel ?: item?.let { SectionCoverHelper.getSourceLabel(it) })
    }

    fun setStates(zeroState: Boolean) {
        // Exactly one of the two panels is visible after this call; the other is GONE, so it takes
        // no space.
        if (zeroState) {
            zeroStateLayout.visibility = View.VISIBLE
            coverLayout.visibility = View.GONE
        } else {
            zeroStateLayout.visibility = View.GONE
            coverLayout.visibility = View.VISIBLE
        }
    }
}
