package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.bindView
import flipboard.model.SearchResultItem
import flipboard.toolbox.ColorUtils
import flipboard.toolbox.observeOnMainThread
import flipboard.util.bindToView

/**
 * A view that renders the auto suggest search items.
 */
class AutoSuggestView(activity: FlipboardActivity, searchManager: SearchManager, val listener: ((String) -> Unit)?) {

    val recyclerView: RecyclerView
    val adapter = AutoSuggestAdapter()

    init {
        // Layout
        recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Subscribe to auto suggest search state from SearchManager.
        searchManager.states.observe()
                .bindToView(recyclerView)
                .observeOnMainThread()
                .doOnNext {
                    // Other states are ignored, leaving the last shown suggestions in place.
                    if (it is SearchManager.SearchState.ItemsState) {
                        val items = it.items
                        val query = it.query
                        // Reset all items before adding new ones.
                        adapter.items = listOf()
                        val topSuggestionItem = SearchResultItem().apply {
                            title = query
                            feedType = SearchResultItem.FEED_TYPE_AUTO_SUGGEST
                            remoteid = query
                        }
                        // Place the current text in the search bar at the top of the suggestion list.
                        adapter.items += topSuggestionItem
                        // Add in all other suggestions, ensuring one of the suggestions doesn't match our top item's text.
                        adapter.items += items.filter { it.title != query.toLowerCase() }
                        // Runs on the main thread because of the earlier observeOnMainThread step.
                        adapter.notifyDataSetChanged()
                    }
                }
                .subscribe()
    }

    /**
     * RecyclerView adapter for auto suggest items.
     */
    inner class AutoSuggestAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var items = listOf<SearchResultItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return AutoSuggestViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val text = items[position].title
            (holder as AutoSuggestViewHolder).itemTextView.text = text
            // Clicking reports the title, so the typed query row reports the query itself.
            holder.itemTextView.setOnClickListener { listener?.invoke(text) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * ViewHolder for an item in the search suggestion list.
         */
        private inner class AutoSuggestViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.search_auto_suggest, parent, false)) {

            val itemTextView: TextView by bindView(R.id.search_auto_suggest_text)
            private val imageView: ImageView by bindView(R.id.search_auto_suggest_icon)

            init {
                // Tinting is set once per holder because every row shares the same icon color.
                imageView.setColorFilter(ColorUtils.getColorFilter(itemView.context, R.color.auto_suggest_search_icon))
            }

        }
    }

}
