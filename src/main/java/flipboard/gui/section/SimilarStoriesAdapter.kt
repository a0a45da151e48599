/*
 * Lists similar stories in a RecyclerView under a single header row at position 0, so item i sits
 * at adapter position i + 1. Tapping a story opens it and logs a roundup entry; when
 * trackingEnabled is set, attaching a story to the window logs a display, once per item, through
 * the optional tracker.
 */
package flipboard.gui.section

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import flipboard.app.R
import flipboard.gui.bindHolderView
import flipboard.model.FeedItem
import flipboard.service.Section
import flipboard.usage.UsageTracker
import flipboard.util.Navigator

class SimilarStoriesAdapter(
        internal val context: Context,
        internal val section: Section,
        private val items: List<FeedItem>,
        private val tracker: SectionViewTracker?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var trackingEnabled: Boolean = false

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than headerType gets a story holder.
        return if (viewType == headerType) {
            SimilarStoryHeaderHolder(parent)
        } else {
            SimilarStoryHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is SimilarStoryHolder) {
            // Position 0 is the header, so items are offset by one
            val item = items[position - 1]
            holder.storyTitle.text = item.strippedTitle
            val author = item.getAuthorSectionLink()?.title
            // Falls back to the publisher when the author link has no title or that title contains
            // the given substring.
            holder.storyPublisher.text = if (author == null || author.contains("cdn.example")) item.publisher else author
            holder.similarStoryView.setOnClickListener {
                Navigator.openFeedItem(context, item, section, "layout")
                // The logged position is the adapter position, which counts the header, so the
                // first story reports 1.
                UsageTracker.submitStoryRoundupEnter(section, item, position)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            headerType
        } else {
            itemType
        }
    }

    override fun getItemCount(): Int {
        // One extra slot for the header; an empty list still shows the header alone.
        return items.size + 1
    }

    override fun onViewAttachedToWindow(holder: RecyclerView.ViewHolder) {
        super.onViewAttachedToWindow(holder)
        val position = holder.getAdapterPosition()
        // getAdapterPosition returns NO_POSITION (-1) when the position is unknown; requiring a
        // positive value skips both that case and the header.
        if (trackingEnabled && position > 0) {
            tracker?.logItemDisplay(section, items[position - 1], position)
        }
    }

    class SimilarStoryHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story, parent, false)) {

        val storyTitle: TextView by bindHolderView(R.id.similar_story_title)

        val storyPublisher: TextView by bindHolderView(R.id.similar_story_publisher)

        val similarStoryView: View by bindHolderView(R.id.similar_story_view)
    }

    class SimilarStoryHeaderHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.similar_story_header, parent, false))

}
