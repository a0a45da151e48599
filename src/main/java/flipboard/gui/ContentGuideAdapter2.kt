/*
 * Shows a RecyclerView list of a magazine's sources: a header row, an "add sources" row, then one
 * row per TopicInfo. Setting topicInfos rebuilds the flat items list and refreshes the whole
 * adapter. getItemViewType reads each item's viewType, and onCreateViewHolder maps it to a holder
 * class; the add-source and topic rows share BoardEditRowHolder. A topic row's delete button asks
 * the board API to remove that section using sectionVersion. On success it replaces topicInfos and
 * sectionVersion with values from the response, so the next removal uses the returned version.
 */
package flipboard.gui

import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.board.SectionMagazineActions
import flipboard.gui.dialog.ProgressDialogFragment
import flipboard.model.BoardsResponse
import flipboard.model.Image
import flipboard.model.TopicInfo
import flipboard.service.ConfigSettingStore
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMainThread
import flipboard.toolbox.rx.EmptyObserver
import flipboard.toolbox.setTextOrHide
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.usage.UsageEvent
import flipboard.util.ImageManager
import flipboard.util.Navigator

class ContentGuideAdapter2(
        private val activity: FlipboardActivity,
        private val groups: Section,
        private val navMethod: UsageEvent.MethodEventData,
        private val navFrom: String,
        private val showSearch: (ContentGuideAdapter2) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(activity)

    /**
     * Board version sent with each removal request; stays -1 until a caller sets it or a removal
     * succeeds and stores the version from the response.
     */
    var sectionVersion = -1

    /**
     * Assigning any list, even an equal one, rebuilds items and notifies the adapter of a full
     * change.
     */
    var topicInfos: List<TopicInfo> = listOf()
        set(value) {
            field = value
            rebuildItems()
        }

    /**
     * Flat row model: index 0 is the header, index 1 the add-source row, and index n+2 is
     * topicInfos[n], so three topics give five rows.
     */
    private var items = listOf<ContentGuideItem2>()

    /**
     * Built here so the header and add-source rows appear even before topicInfos is assigned.
     */
    init {
        rebuildItems()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    private fun rebuildItems() {
        items =
            listOf(
                ContentGuideItem2.HeaderItem(activity.getString(R.string.source_magazines_title)),
                ContentGuideItem2.AddSourceItem(activity.getString(R.string.add_sources_row_title))
            ) + topicInfos.map { ContentGuideItem2.TopicItem(it.title, it) }
        // The list is replaced wholesale rather than diffed, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is ContentGuideAdapter2.HeaderRowHolder -> {
                // Passes the row_header_text_smaller dimension, already converted to pixels,
                // together with the pixel unit.
                holder.titleView.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimensionPixelSize(R.dimen.row_header_text_smaller))
                holder.titleView.typeface = FlipboardManager.instance.normalTypeface
                holder.titleView.text = item.title.toUpperCase()
            }
            is ContentGuideAdapter2.BoardEditRowHolder -> {
                // Topic and add-source items share this holder, so the item's class picks between
                // the two bindings.
                if (item is ContentGuideItem2.TopicItem) {
                    val topicInfo = item.topicInfo
                    val followedSection = FlipboardManager.instance.currentUser.findSection(topicInfo.remoteid)
                    // Uses the user's followed Section when one matches the remote id; otherwise a
                    // new Section is built from the topic's own fields, so the row can still show
                    // an image and open on click.
                    val section = followedSection ?: Section(topicInfo.remoteid, topicInfo.feedType, topicInfo.title, topicInfo.service, null, false)
                    // Image fallback order: the TOC item's available image, then the topic image
                    // in meta, then the TOC section's image URL wrapped in an Image.
                    val image = section.tocItem?.getAvailableImage() ?:
                            section.meta.topicImage ?:
                            section.tocSection?.getImageUrl()?.let { Image(it) }

                    // When all three sources are null, the configured default magazine image URL
                    // is loaded instead; both paths show light_gray_box while loading.
                    image?.let {
                        ImageManager.createBuilder(inflater.context)
                            .placeholder(R.drawable.light_gray_box)
                            .load(it)
                            .loadIntoMediaView(holder.imageView)
                    } ?: ImageManager.createBuilder(inflater.context)
                        .placeholder(R.drawable.light_gray_box)
                        .load(ConfigSettingStore.getConfig().DefaultMagazineImageURLString)
                        .loadIntoMediaView(holder.imageView)

                    holder.titleView.text = topicInfo.title
                    setTextOrHide(holder.descriptionView, section.authorDisplayName)
                    holder.itemView.setOnClickListener {
                        Navigator.openSection(activity, section, "fast_section_switcher")
                    }
                    holder.deleteButton.visibility = View.VISIBLE
                    holder.deleteButton.setOnClickListener {
                        val progress = ProgressDialogFragment()
                        progress.setMessage(R.string.editing_magazine_progress_text)
                        progress.showIfAttached(activity, "removing_source")
                        // Runs on the IO scheduler and delivers to the main thread;
                        // doAfterTerminate dismisses the progress dialog after both success and
                        // error.
                        FlipboardManager.instance.flapClient.client
                            .updateBoardRemoveSection(groups.boardId, topicInfo.remoteid, sectionVersion)
                            .subscribeOnIo()
                            .observeOnMainThread()
                            .doOnNext { response: BoardsResponse ->
                                SectionMagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.edit_sources, navMethod, navFrom, 1)

                                // Reads only the first result, so the response must hold at least
                                // one; its subsections become the new topic list and its version
                                // the one sent by the next removal.
                                val subsections = response.results.first().subsections
                                topicInfos = subsections
                                rebuildItems()
                                this.sectionVersion = response.results.first().version
                            }
                            .doOnError {
                                // Failure is tracked with 0 where success passes 1, and the user
                                // sees an error toast; topicInfos and sectionVersion stay
                                // unchanged.
                                SectionMagazineActions.trackSectionEdit(section, UsageEvent.EventDataType.edit_sources, navMethod, navFrom, 0)

                                Toaster.show(activity, activity.getString(R.string.edit_magazine_error_message))
                            }
                            .doAfterTerminate {
                                progress.dismiss()
                            }
                            .subscribe(EmptyObserver())
                    }
                } else {
                    // Only AddSourceItem and TopicItem map to this holder, so this cast holds for
                    // the add-source row.
                    item as ContentGuideItem2.AddSourceItem
                    holder.imageView.setImageResource(R.drawable.ic_add_source)
                    holder.titleView.text = item.title
                    holder.descriptionView.text = activity.getText(R.string.add_sources_row_description)
                    holder.itemView.setOnClickListener {
                        showSearch(this)
                    }
                    // Hidden here and made visible again in the topic binding, which matters
                    // because holders are recycled between the two row kinds.
                    holder.deleteButton.visibility = View.GONE
                }
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            ContentGuideViewTypes.headerViewType -> {
                return ContentGuideAdapter2.HeaderRowHolder(parent)
            }
            ContentGuideViewTypes.addSourceViewType, ContentGuideViewTypes.topicViewType -> {
                return ContentGuideAdapter2.BoardEditRowHolder(parent)
            }
        }
        // Reached for any view type outside the three defined in ContentGuideViewTypes.
        throw IllegalArgumentException("viewType " + viewType)
    }

    class HeaderRowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.content_drawer_row_header, parent, false)) {
        val titleView: FLTextView by bindView(R.id.title)
    }

    class BoardEditRowHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context)
            .inflate(R.layout.bag_board_edit_row, parent, false)) {
        val imageView: FLMediaView by bindView(R.id.bag_board_image)
        val titleView: FLTextView by bindView(R.id.bag_board_title_text)
        val descriptionView: FLTextView by bindView(R.id.bag_board_description)
        val deleteButton: View by bindView(R.id.bag_board_delete_button)
    }

    private sealed class ContentGuideItem2(val title: String, val viewType: Int) {
        class AddSourceItem(title: String) : ContentGuideItem2(title, ContentGuideViewTypes.addSourceViewType)
        class TopicItem(title: String, val topicInfo: TopicInfo) : ContentGuideItem2(title, ContentGuideViewTypes.topicViewType)
        class HeaderItem(title: String) : ContentGuideItem2(title, ContentGuideViewTypes.headerViewType)
    }
}
