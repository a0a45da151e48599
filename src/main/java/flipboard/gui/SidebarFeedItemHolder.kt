/*
 * Inflates the row layout without attaching it to the parent, as RecyclerView requires. The
 * holder's bindView delegate finds the image and title views on first read.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.app.R

/**
 * Row for one feed item of the sidebar group: its image and its title.
 */
class SidebarFeedItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.sidebar_feed_item_row, parent, false)) {
        val imageView: ImageView by bindView(R.id.image)
        val titleText: FLTextView by bindView(R.id.title)
}
