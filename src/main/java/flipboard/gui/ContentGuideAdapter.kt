/*
 * Flattens the given sidebar groups into one list of rows for a RecyclerView, where each kept
 * group becomes a header row followed by one row per feed item. The init block builds the row list
 * once. getItemViewType maps each row to a header or magazine view type, and onCreateViewHolder
 * builds the matching holder from that type. onBindViewHolder fills the holder and casts the row
 * back to the kind the holder implies. Tapping a magazine row hands its feed item to
 * ContentGuideClickListener.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.ContentGuideAdapter.ContentGuideItem2.HeaderItem
import flipboard.gui.ContentGuideAdapter.ContentGuideItem2.MagazineItem
import flipboard.model.FeedItem
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager

class ContentGuideAdapter(
    val activity: FlipboardActivity,
    private val section: Section,
    private var sidebarGroups: List<SidebarGroup>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes: headers return 0 from getItemViewType and every other row returns 1, and
     * onCreateViewHolder builds a header holder only for 0.
     */
    private var headerViewType = 0
    private val itemViewType = 1
    private val rows: List<ContentGuideItem2>

    /**
     * Row model: a header carries only a title, and a magazine row wraps one FeedItem.
     */
    sealed class ContentGuideItem2 {
        // Items in the content drawer
        class HeaderItem(val title:String) : ContentGuideItem2()
        class MagazineItem(val feedItem: FeedItem) : ContentGuideItem2()
    }


    init {

        // Only groups whose usageType is "magazines" or "contributor" produce rows, and any other
        // group is skipped. Example: a magazines group with 2 items, a group of another type, then
        // a contributor group with 1 item gives header, item, item, header, item, which is five
        // rows.
        var list = mutableListOf<ContentGuideItem2>()
        for (group in sidebarGroups) {
            if (group.usageType == "magazines") {
                list.add(HeaderItem(group.title))
                list.addAll(group.items.map { MagazineItem(it) })
            } else if (group.usageType == "contributor") {
                list.add(HeaderItem(group.title))
                list.addAll(group.items.map { MagazineItem(it) })
            }
        }
        rows = list
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The holder's class follows from getItemViewType for this position, so casting the row to
        // the matching item kind holds only while those two stay in step.
        if (holder is HeaderViewHolder) {
            var item = rows.get(position) as HeaderItem
            holder.title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX,activity.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller))
            holder.title.setTypeface(FlipboardManager.instance.normalTypeface);
            holder.title.text = item.title.toUpperCase()
        } else if (holder is MagazineViewHolder) {
            var item = rows.get(position) as MagazineItem
            var feedItem = item.feedItem

            ImageManager.createBuilder(activity)
                    .placeholder(R.drawable.light_gray_box)
                    .load(feedItem.image)
                    .loadIntoMediaView(holder.magazineImage)
            holder.titleText.text = feedItem.title
            holder.magazineMetrics.text = feedItem.description
            // The magazine holder's layout has description and author views that this row leaves
            // unused, so both are hidden and the feed item's description goes into the metrics
            // view instead.
            holder.descText.visibility = View.GONE
            holder.authorName.visibility = View.GONE
            holder.itemView.setOnClickListener(ContentGuideClickListener(feedItem, this, item))
        }
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == headerViewType) HeaderViewHolder(parent) else MagazineViewHolder(parent)
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        when(rows.get(position)) {
            is HeaderItem -> return headerViewType
            else -> {}
        }
        return itemViewType
    }



    class HeaderViewHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {
        val title: FLTextView by bindView(R.id.title)
    }



    class MagazineViewHolder(parent: ViewGroup)
    : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_search_result, parent, false)) {
        val magazineImage: FLMediaView by bindView(R.id.magazine_image)
        val descText: FLTextView by bindView(R.id.desc_text)
        val authorName: FLStaticTextView by bindView(R.id.author_name)
        val titleText: FLStaticTextView by bindView(R.id.title_text)
        val magazineMetrics: FLStaticTextView by bindView(R.id.magazine_metrics)
    }

}
