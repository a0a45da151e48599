/*
 * Inflates one action list row and keeps its title, description, icon and selected-icon views so
 * callers can fill them in.
 */
package flipboard.util

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.app.R

class ActionItemViewHolder(parent: ViewGroup) {
    val itemView: View
    val titleView: TextView
    val descriptionView: TextView
    val iconView: ImageView
    val selectedIconView: View

    init {
        // Inflated without attaching, so the parent supplies layout params but the caller must add
        // the view; the casts throw if the layout lacks these ids.
        itemView = LayoutInflater.from(parent.context).inflate(R.layout.action_list_item, parent, false)
        titleView = itemView.findViewById<View>(R.id.action_list_item_title) as TextView
        descriptionView = itemView.findViewById<View>(R.id.action_list_item_description) as TextView
        iconView = itemView.findViewById<View>(R.id.action_list_item_icon) as ImageView
        selectedIconView = itemView.findViewById<View>(R.id.action_list_item_selected_icon)!!
    }
}
