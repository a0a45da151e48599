/*
 * Row holder for a profile search result layout with an icon, a username title and a subtitle;
 * SidebarContributorsAdapter reuses it for contributor rows and the add-contributor row.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.app.R

class ProfileSearchResultHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
        .inflate(R.layout.source_profile_search_result, parent, false)) {
        val resultIcon: ImageView by bindView(R.id.result_icon)
        val titleText: UsernameTextView by bindView(R.id.title_text)
        val subTitleText: FLStaticTextView by bindView(R.id.sub_title_text)
}
