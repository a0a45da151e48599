/*
 * Builds a selectable list of the current user's sections and shows it in a RecyclerView, with a
 * search field that hands control to the showSearch callback. The list is computed once in init
 * into sourceItems, which the inner adapter and view holders read directly. Tapping a row flips
 * that item's selected flag and updates its check mark in place. It then passes every currently
 * selected item to onSourcesUpdated.
 */
package flipboard.bag

import android.content.Context
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.FLMediaView
import flipboard.gui.FLTextView
import flipboard.gui.bindHolderView
import flipboard.model.Image
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.setTextOrHide
import flipboard.util.ImageManager
import flipboard.util.getActivity

internal class BagBoardSourcesView(private val activity: FlipboardActivity,
                                   val onSourcesUpdated: (List<SourceItem>) -> Unit,
                                   private val shouldHide: (Section) -> Boolean = { false },
                                   private val showSearch: (BagBoardSourcesView) -> Unit) {

    // Inflated without a parent, so whoever owns this object must attach view to a container.
    val view: View = View.inflate(activity, R.layout.bag_board_sources, null)
    // Shared by the adapter and the holders; reassigning it changes what the rows show, but the
    // RecyclerView redraws only after the adapter is notified.
    var sourceItems: List<SourceItem>
    val adapter: SourceAdapter

    init {
        // Cover stories and any section that shouldHide accepts are dropped. A missing display
        // title becomes "Unknown". The image falls back from the TOC item's image to the topic
        // image, then to the TOC section's image URL, and is null if none exists.
        sourceItems = FlipboardManager.instance.currentUser.sections
                .filterNot { section ->
                    section.isCoverStories || shouldHide(section)
                }.map { section ->
                    SourceItem(section.tocSection.remoteid, section.displayTitle ?: "Unknown", section.authorDisplayName,
                            section.tocItem?.getAvailableImage() ?: section.meta.topicImage
                                    ?: section.tocSection.getImageUrl()?.let { Image(it) },
                            notMagazine = !section.isMagazine)
                }

        val recyclerView = view.findViewById<View>(R.id.bag_board_sources_recyclerview) as RecyclerView
        adapter = SourceAdapter(activity)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.getActivity())

        (view.findViewById<View>(R.id.bag_board_search_field) as View).setOnClickListener {
            // Passes this instance to the search callback, which then has access to sourceItems
            // and adapter.
            showSearch(this)
        }
    }

    inner class SourceAdapter(private val activity: FlipboardActivity) : RecyclerView.Adapter<SourceViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SourceViewHolder {
            return SourceViewHolder(activity, parent)
        }

        override fun onBindViewHolder(holder: SourceViewHolder, position: Int) {
            val item = sourceItems[position]
            // Holders are recycled, so the bound item is stored on the holder for its click
            // listener, which is set only once.
            holder.item = item
            if (item != null) {
                with(ImageManager.createBuilder(holder.activity)) {
                    (if (item.image != null) {
                        load(item.image)
                    } else {
                        load(ConfigSettingStore.getConfig().DefaultMagazineImageURLString)
                                .placeholder(R.color.gray40)
                    }).apply {
                        if (item.notMagazine) transform()
                    }.loadIntoMediaView(holder.imageView)
                }
                holder.titleView.setText(item.title)
                holder.subtitleView.setTextOrHide(item.subtitle)

                // INVISIBLE rather than GONE keeps the check mark's space in the row.
                holder.checkMarkView.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
            }
        }

        override fun getItemCount(): Int {
            return sourceItems.size
        }
    }

    inner class SourceViewHolder(val activity: FlipboardActivity, parent: ViewGroup) :
            RecyclerView.ViewHolder(activity.getLayoutInflater().inflate(R.layout.bag_board_source, parent, false)) {
        public var item: SourceItem? = null
        val imageView by bindHolderView<FLMediaView>(R.id.bag_board_source_image)
        val titleView by bindHolderView<FLTextView>(R.id.bag_board_source_title)
        val subtitleView by bindHolderView<FLTextView>(R.id.bag_board_source_subtitle)
        val checkMarkView: View by bindHolderView<View>(R.id.bag_board_source_check)

        init {
            itemView.setOnClickListener {
                item?.let { item ->
                    item.selected = !item.selected
                    // The check mark is updated directly instead of rebinding the row. The
                    // callback then receives all selected items, not only this one: with A and B
                    // already selected, selecting C sends [A, B, C] in list order.
                    checkMarkView.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE

                    onSourcesUpdated(sourceItems.filter { it.selected })
                }
            }
        }
    }
}
