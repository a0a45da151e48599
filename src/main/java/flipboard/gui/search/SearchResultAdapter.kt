/*
 * Adapts a flat list of search result items to a RecyclerView. getItemViewType turns each item's
 * feedType into a view-type number, onCreateViewHolder inflates the matching holder for that
 * number, and onBindViewHolder fills the holder according to its class. The list is replaced from
 * outside, and the owner must notify the adapter after changing it; SearchResultsView builds it
 * with header and see-all rows around each category's items.
 */
package flipboard.gui.search

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLStaticTextView
import flipboard.gui.TopicTagView
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import flipboard.util.ImageManager

class SearchResultAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Replaced from outside; assigning it does not notify the adapter by itself.
     */
    internal var items: List<SearchResultItem> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 2, and any number not listed, falls through to a profile row.
        return when (viewType) {
            0 -> TopicHolder(parent)
            1 -> MagazineHolder(parent)
            3 -> SeeAllHolder(parent)
            4 -> HeaderHolder(parent)
            else -> ProfileHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        // Binding is chosen by holder class, which matches the type chosen in getItemViewType.
        when (holder) {
            is HeaderHolder -> holder.titleTextView.text = item.title.toUpperCase()
            is SeeAllHolder -> holder.moreTextView.text = activity.getString(R.string.see_all_search_results).format(item.title)
            is TopicHolder -> holder.topicTagView.setTopicText(item.title)
            is MagazineHolder -> {
                ImageManager.createBuilder(holder.itemView.context).placeholder(R.drawable.light_gray_box).load(item.imageURL).loadIntoMediaView(holder.imageView)
                holder.titleTextView.text = item.title
                holder.descTextView.text = item.description
                // With no author the byline is blank; otherwise the author name is formatted into
                // the byline string.
                holder.authorTextView.text = if (item.magazineAuthor == null) {
                    ""
                } else {
                    holder.itemView.context.getString(R.string.toc_magazine_byline).format(item.magazineAuthor)
                }
                holder.metricsTextView.text = item.metricsDisplay
            }
            is ProfileHolder -> {
                // A row with no image URL gets the placeholder resource directly, which also
                // replaces any image left from the recycled holder's previous row.
                if (item.imageURL != null) {
                    ImageManager.createBuilder(holder.itemView.context).transform().placeholder(R.drawable.icon_profile_down).load(item.imageURL).loadInto(holder.imageView)
                } else {
                    holder.imageView.setImageResource(R.drawable.icon_profile_down)
                }
                holder.titleTextView.text = item.title
                holder.subtitleTextView.text = item.description
            }
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    // View types: 0 topic, 1 magazine, 2 profile, 3 see all, 4 header
    override fun getItemViewType(position: Int): Int {
        // Any feedType not matched here, profile rows included, maps to 2 and so to ProfileHolder.
        return when (items[position].feedType) {
            SearchResultItem.FEED_TYPE_HEADER_SUB -> 4
            SearchResultItem.FEED_TYPE_MORE -> 3
            SearchResultItem.FEED_TYPE_TOPIC -> 0
            SearchResultItem.FEED_TYPE_MAGAZINE -> 1
            else -> 2
        }
    }

    /**
     * Each holder inflates its own layout into the parent without attaching it, because
     * RecyclerView attaches item views itself.
     */
    private class ProfileHolder( parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {
        val titleTextView: TextView by bindView(R.id.title_text)
        val subtitleTextView: FLStaticTextView by bindView(R.id.sub_title_text)
        val imageView: ImageView by bindView(R.id.result_icon)
    }

    private class MagazineHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_search_result, parent, false)) {
        val imageView: FLMediaView by bindView(R.id.magazine_image)
        val titleTextView: FLStaticTextView by bindView(R.id.title_text)
        val authorTextView: FLStaticTextView by bindView(R.id.author_name)
        val descTextView: TextView by bindView(R.id.desc_text)
        val metricsTextView: FLStaticTextView by bindView(R.id.magazine_metrics)
    }

    private class TopicHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.topic_search_result, parent, false)) {
        val topicTagView: TopicTagView by bindView(R.id.search_result_topic_tag)
    }

    private class SeeAllHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_see_all, parent, false)) {
        val moreTextView: FLStaticTextView by bindView(R.id.see_all_text)
    }

    private class HeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {
        val titleTextView: TextView by bindView(R.id.title)
    }

}
