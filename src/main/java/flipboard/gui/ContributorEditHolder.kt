/*
 * Row holder for a contributor-list header inflated from content_guide_contributer_header;
 * SidebarContributorsAdapter binds its edit button's visibility and click.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import flipboard.app.R

class ContributorEditHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.content_guide_contributer_header, parent, false)) {
        val contributorEditButton: FLTextView by bindView(R.id.content_guide_contributer_edit_button)
}
