/*
 * Turns a list of content guide groups into one flat list of rows and shows them in a
 * RecyclerView, with a header row per group followed by a row per section. The rows are built once
 * in init. getItemViewType reports each row's stored type, onCreateViewHolder inflates the holder
 * for that type, and onBindViewHolder fills it from the same row. A click on an item row goes to
 * openSection, which opens the item as a Section through Navigator.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.AttributionBadgeView
import flipboard.model.flapresponse.ContentGuideGroup
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.Navigator

/**
 * The groups list is read only during init, so later changes to it are not shown unless a new
 * adapter is created.
 */
class ContentGuideAdapter3(private val activity: FlipboardActivity, private val groups: List<ContentGuideGroup>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * These three values are both row types and view types, so they must stay distinct for the
     * when in onCreateViewHolder to pick the right holder.
     */
    private var headerType: Int = 0
    private val profileType: Int = 1
    private val magazineType: Int = 2
    private val inflater: LayoutInflater
    /**
     * Example: group A with two sections and group B with one give five rows: header A, two items,
     * header B, one item.
     */
    private val rows: List<ContentGuideRow>

    init {
        this.inflater = LayoutInflater.from(activity)

        val list = ArrayList<ContentGuideRow>()
        for (group in groups) {
            // A header row carries only the group title and has a null item.
            val header: List<ContentGuideRow> = listOf(ContentGuideRow(group.title, headerType, null))
            val children: List<ContentGuideRow> = group.sections.map {
                // An item with a non-null service gets the profile layout, and any other item gets
                // the magazine layout.
                if (it.service != null) ContentGuideRow(null, profileType, it)
                else ContentGuideRow(null, magazineType, it)
            }
            list.addAll(header + children)
        }
        this.rows = list
    }

    override fun getItemCount(): Int {
        // A group with no sections still adds its header row, and an empty groups list gives zero
        // rows.
        return rows.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder's class matches this row because getItemViewType returned this same row's
        // type for the position.
        val row = rows[position]
        if (holder is RowHeaderViewHolder) {
            holder.title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, activity.getResources().getDimensionPixelSize(R.dimen.row_header_text_smaller))
            holder.title.setTypeface(FlipboardManager.instance.getNormalTypeface())
            // A null title stays null, because toUpperCase is only called through the safe call.
            holder.title.setText(row.title?.toUpperCase())
        } else if (holder is SourceProfileViewHolder) {
            val item = row.item
            val context = inflater.context
            ImageManager.createBuilder(context)
                    .centerCrop()
                    .placeholder(R.drawable.icon_profile_down)
                    .load(item?.image)
                    .loadInto(holder.resultIcon)

            // The badge is shown only when the service equals "twitter". The else branch must hide
            // it, because a recycled holder may still show the badge from an earlier bind.
            if (item?.service == "twitter") {
                holder.iconBadge.setAttribution(AttributionBadgeView.AttributionType.TWEET)
                holder.iconBadge.visibility = View.VISIBLE
            } else {
                holder.iconBadge.visibility = View.GONE
            }
            holder.titleText.text = item?.title
            holder.subTitleText.text = item?.description
            // The listener is set again on each bind and captures this row's item, so a recycled
            // view never opens the item it showed before.
            holder.itemView.setOnClickListener({ _ ->
                if (item != null) openSection(item)
            })
        } else if (holder is MagazineResultViewHolder) {
            val item = row.item
            val context = inflater.context
            ImageManager.createBuilder(context)
                    .placeholder(R.drawable.light_gray_box)
                    .load(item?.image)
                    .loadIntoMediaView(holder.magazineImage)
            holder.titleText.text = item?.title
            holder.magazineMetrics.text = item?.description
            // The magazine layout's description and author views stay hidden, and the item
            // description goes into the metrics view.
            holder.descText.visibility = View.GONE
            holder.authorName.visibility = View.GONE
            holder.itemView.setOnClickListener({ _ ->
                if (item != null) openSection(item)
            })
        }
    }

    /**
     * Builds a Section from the item's remote id, feed type, title, service and image, and passes
     * "fast_section_switcher" as the source. Without a remote id it does nothing.
     */
    fun openSection(item: ContentGuideItem) {
        val rid = item.remoteid
        if (rid != null) {
            Navigator.openSection(activity, Section(rid, item.feedType, item.title, item.service, item.image?.image, false), "fast_section_switcher")
        }
    }

    override fun getItemViewType(position: Int): Int {
        return rows[position].viewType
    }
    /**
     * Only the three known types are mapped, and any other value throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            headerType -> RowHeaderViewHolder(parent)
            profileType -> SourceProfileViewHolder(parent)
            magazineType -> MagazineResultViewHolder(parent)
            else -> throw IllegalArgumentException("viewType " + viewType)
        }
    }

    /**
     * A header row has a title and a null item, and a section row has an item and a null title.
     */
    internal class ContentGuideRow(val title: String?, val viewType: Int, val item: ContentGuideItem?)

    /**
     * Each view is looked up in itemView on its first access through bindHolderView. If the id is
     * not in the inflated layout, that access throws IllegalStateException.
     */
    internal class MagazineResultViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.magazine_search_result, parent, false)) {
        val magazineImage: FLMediaView by bindHolderView(R.id.magazine_image)
        val descText: FLTextView by bindHolderView(R.id.desc_text)
        val authorName: FLStaticTextView by bindHolderView(R.id.author_name)
        val titleText: FLStaticTextView by bindHolderView(R.id.title_text)
        val magazineMetrics: FLStaticTextView by bindHolderView(R.id.magazine_metrics)
    }


    internal class RowHeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.content_drawer_row_header, parent, false)) {
        val title: FLTextView by bindHolderView(R.id.title)
    }

    internal class SourceProfileViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.source_profile_search_result, parent, false)) {
        val resultIcon: ImageView by bindHolderView(R.id.result_icon)
        val iconBadge: AttributionBadgeView by bindHolderView(R.id.result_icon_badge)
        val titleText: UsernameTextView by bindHolderView(R.id.title_text)
        val subTitleText: FLStaticTextView by bindHolderView(R.id.sub_title_text)
    }
}
