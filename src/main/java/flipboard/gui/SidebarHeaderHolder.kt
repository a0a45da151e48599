/*
 * Inflates the header row without attaching it to the parent; titleView is found on first read,
 * and a layout without the title id throws at that point.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.app.R

/**
 * Header row of the sidebar list (contributors, or the title of the sidebar group).
 */
class SidebarHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.content_drawer_row_header, parent, false)) {
        val titleView: FLTextView by bindView(R.id.title)
}
