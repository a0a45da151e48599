/*
 * Plain holder for one search result row that binds an icon and a username title from the same
 * layout that SearchResultAdapter inflates.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.app.R

class SearchResultRowViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {


    val icon: ImageView by bindView(R.id.result_icon)

    val titleText: UsernameTextView by bindView(R.id.title_text)
}
