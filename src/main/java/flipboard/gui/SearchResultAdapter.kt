/*
 * Binds FeedItem search results into rows that each show an optional image and a title. A tap on a
 * row passes both the item and this adapter to the click callback, so the callback can act on the
 * adapter, for example by replacing items.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.util.ImageManager

class SearchResultAdapter(private val activity: FlipboardActivity, private val section: Section, initialItems: List<FeedItem>, clickListener: (FeedItem, SearchResultAdapter) -> Unit) : RecyclerView.Adapter<SearchResultAdapter.SearchResultViewHolder>() {
    /**
     * A public var with no custom setter, so assigning a new list does not notify the RecyclerView
     * by itself.
     */
    var items: List<FeedItem>
    private val clickListener: (FeedItem, SearchResultAdapter) -> Unit

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        return SearchResultViewHolder(parent)
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        val item = items[position]
        // Items without an image hide the icon entirely. Recycled rows must reset visibility,
        // which is why both branches set it.
        if (item.image == null) {
            holder.icon.visibility = View.GONE
        } else {
            holder.icon.visibility = View.VISIBLE
            ImageManager.createBuilder(activity)
                    .placeholder(R.drawable.light_gray_box)
                    .load(item.image)
                    .loadInto(holder.icon)
        }
        holder.titleText.setText(item.title)
        // Each bind installs a new listener, so a recycled row always reports its current item.
        holder.itemView.setOnClickListener { clickListener(item, this) }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    class SearchResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {
        val icon: ImageView by bindView(R.id.result_icon)
        val titleText: UsernameTextView by bindView(R.id.title_text)


    }


    /**
     * Runs after the property initializers, so the constructor values are assigned here.
     */
    init {
        this.items = initialItems
        this.clickListener = clickListener
    }
}
