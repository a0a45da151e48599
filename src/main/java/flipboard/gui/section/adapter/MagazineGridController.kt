/*
 * Fills a three-column RecyclerView grid from magazine and board lists. setMagazines flattens the
 * groups into items, with each group optionally led by a header row, and then notifies the
 * adapter. GridAdapter and the span lookup both read the shared loading flag and items list, so
 * until the first setMagazines call the grid shows a single full-width progress row. TileHolder
 * passes taps to optionsListener with the item it was last bound to. scrollToRemoteId searches the
 * same flattened list, so the positions it finds are adapter positions.
 */
package flipboard.gui.section.adapter

import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.MagazineTileView
import flipboard.model.Magazine
import flipboard.model.TocSection
import flipboard.service.ConfigSettingStore
import flipboard.util.ImageManager

/**
 * Shows magazines as a grid of tiles, three to a row, on [recyclerView]: the user's own, then the
 * ones they contribute to and, with [showBoards], their boards. With [showHeaders] each group
 * starts with a header row. A tap on a tile goes to [optionsListener]. [onOtherTilesCounted] hears,
 * each time the magazines are set, how many tiles are not the user's own magazines.
 */
class MagazineGridController(
        @JvmField val recyclerView: RecyclerView,
        private val showHeaders: Boolean,
        private val showBoards: Boolean,
        private val onOtherTilesCounted: ((Int) -> Unit)?) {

    @JvmField var optionsListener: OptionsListener? = null

    /** True until the first magazines are in; the grid then shows only a progress row. */
    @JvmField var loading = true

    /** The rows of the grid; after changing them, notify [adapter]. */
    @JvmField val items: MutableList<MagazineGridItem> = ArrayList()

    @JvmField val adapter = GridAdapter()

    init {
        // The span count is columns (3) and a tile spans 1, so three tiles fit in a row.
        val layoutManager = GridLayoutManager(recyclerView.context, columns)
        // Header rows and the progress row take a whole row.
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // While loading, position 0 is the progress row and items may still be empty, so
            // loading must be checked first or items[0] would throw.
            override fun getSpanSize(position: Int): Int =
                    if (loading || items[position] is MagazineGridItem.HeaderRow) columns else 1
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
    }

    fun setMagazines(magazines: List<Magazine>, contributorMagazines: List<Magazine>?, boards: List<TocSection>?) {
        val context = recyclerView.context
        // Cleared before the notify below, so getItemCount switches from 1 to items.size in the
        // same pass.
        loading = false
        // Each call replaces the whole grid; nothing from an earlier call is kept.
        items.clear()
        addGroup(context.getString(R.string.magazine_grid_header_my_magazines), magazines.map { MagazineGridItem.MagazineListItem(it) })
        // A null contributor list becomes an empty group, which adds neither tiles nor a header.
        val contributed = contributorMagazines.orEmpty().map { MagazineGridItem.MagazineListItem(it) }
        addGroup(context.getString(R.string.magazine_grid_header_contributor_magazines), contributed)
        // With showBoards false, boards are dropped even when given, and they are left out of the
        // count below.
        val boardTiles = if (showBoards) boards.orEmpty().map { MagazineGridItem.BoardTile(it) } else emptyList()
        addGroup(context.getString(R.string.magazine_grid_header_boards), boardTiles)
        adapter.notifyDataSetChanged()
        // For example, 2 contributor magazines and 3 boards report 5 with showBoards, or 2 without
        // it.
        onOtherTilesCounted?.invoke(contributed.size + boardTiles.size)
    }

    private fun addGroup(title: String, groupItems: List<MagazineGridItem>) {
        // An empty group adds nothing, so a header never stands alone. For example, 4 own
        // magazines, no contributed ones and 2 boards with headers give header, 4 tiles, header, 2
        // tiles: 8 items.
        if (groupItems.isNotEmpty()) {
            if (showHeaders) {
                items.add(MagazineGridItem.HeaderRow(title))
            }
            items.addAll(groupItems)
        }
    }

    /**
     * Scrolls to the tile of the magazine or board with [remoteId], if the grid has one.
     */
    fun scrollToRemoteId(remoteId: String) {
        // Header rows never match, so a found position is always a tile. If an id repeats, the
        // first match wins.
        val position = items.indexOfFirst {
            when (it) {
                is MagazineGridItem.MagazineListItem -> it.magazine.remoteid == remoteId
                is MagazineGridItem.BoardTile -> it.boardInfo.remoteid == remoteId
                is MagazineGridItem.HeaderRow -> false
            }
        }
        // indexOfFirst gives -1 when nothing matches, including while items is still empty, so the
        // call then does nothing.
        if (position >= 0) {
            recyclerView.smoothScrollToPosition(position)
        }
    }

    interface OptionsListener {
        fun onTileClick(item: MagazineGridItem)
    }

    inner class GridAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * While loading, the count is 1 whatever items holds.
         */
        override fun getItemCount(): Int = if (loading) 1 else items.size

        override fun getItemViewType(position: Int): Int = if (loading) LOADING_TYPE else items[position].type

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // Every view type other than loading and header gets a TileHolder, which the casts in
            // onBindViewHolder rely on.
            return when (viewType) {
                LOADING_TYPE -> object : RecyclerView.ViewHolder(ProgressBar(parent.context)) {}
                MagazineGridItem.HEADER_TYPE -> object : RecyclerView.ViewHolder(inflater.inflate(R.layout.board_list_header, parent, false)) {}
                else -> TileHolder(MagazineTileView(parent.context))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            // The progress row has nothing to bind.
            if (loading) {
                return
            }
            val item = items[position]
            // A magazine tile shows the private icon when the magazine is not visible, and it
            // takes image.image before imageURL. A board tile uses its description as the subtitle
            // and is never private.
            when (item) {
                is MagazineGridItem.HeaderRow ->
                    (holder.itemView.findViewById<View>(R.id.board_list_header_title) as TextView).text = item.title
                is MagazineGridItem.MagazineListItem -> (holder as TileHolder).bind(item, item.magazine.title,
                        item.magazine.author?.authorDisplayName, !item.magazine.isMagazineVisible,
                        item.magazine.image?.image ?: item.magazine.imageURL)
                is MagazineGridItem.BoardTile -> (holder as TileHolder).bind(item, item.boardInfo.title,
                        item.boardInfo.description, false, item.boardInfo.getImageUrl())
            }
        }
    }

    inner class TileHolder(private val tile: MagazineTileView) : RecyclerView.ViewHolder(tile) {
        /**
         * Null until the first bind, so a tap before then does nothing.
         */
        private var item: MagazineGridItem? = null

        init {
            tile.optionsIconView.visibility = View.GONE
            tile.typeIconView.visibility = View.GONE
            // The item is read at tap time, so after a rebind taps go to the new item.
            tile.setOnClickListener { item?.let { optionsListener?.onTileClick(it) } }
        }

        fun bind(item: MagazineGridItem, title: String?, subtitle: String?, isPrivate: Boolean, imageUrl: String?) {
            this.item = item
            tile.titleTextView.text = title
            tile.subtitleTextView.text = subtitle
            // Hidden on both null and empty, so a tile with no author shows only its title.
            tile.subtitleTextView.visibility = if (subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            tile.privateIconView.visibility = if (isPrivate) View.VISIBLE else View.GONE
            // Without an image of its own a tile shows the default magazine image.
            ImageManager.createBuilder(tile.context)
                    .load(imageUrl ?: ConfigSettingStore.getConfig().DefaultMagazineImageURLString)
                    .loadIntoMediaView(tile.backgroundImageView)
        }
    }

    companion object {
        private const val columns = 3
        /** The view type of the progress row, after the item types of [MagazineGridItem]. */
        private const val LOADING_TYPE = 3
    }
}
