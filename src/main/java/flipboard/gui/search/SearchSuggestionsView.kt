/*
 * Builds a vertical list of recent and trending search suggestions for the search screen. At
 * construction it reads a JSON list of recent searches from preferences and a cached trending
 * list, then appends each non-empty list as a header row followed by its item rows. The adapter
 * picks a header or item layout from each row's isHeaderTitle flag, and tapping an item passes its
 * text to the listener. The clear control on the recent header wipes the stored value and drops
 * every recent row from the list on screen.
 */
package flipboard.gui.search

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.base.JsonHelper
import flipboard.base.SuggestionListTypeToken
import flipboard.gui.bindView
import flipboard.model.SuggestedSearchItem
import flipboard.service.FlipboardManager

/**
 * A view that renders the recent and trending search suggestions.
 */
class SearchSuggestionsView(private val activity: FlipboardActivity, val listener: ((String) -> Unit)?) {

    val recyclerView: RecyclerView
    private val adapter = SuggestionAdapter()

    init {
        // Layout
        recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter

        // Load recent searches from preferences.
        val preferences = FlipboardManager.instance.preferences
        // The empty default means a missing key skips parsing entirely; the `!!` throws if the
        // call ever yields null.
        val savedSuggestionsString = preferences.getString("recent_search_suggestions", "")!!
        if (savedSuggestionsString.isNotEmpty()) {
            // Blank entries are dropped so they never become rows; if every entry is blank,
            // addSection receives an empty list and adds no recent section.
            val savedSuggestions = JsonHelper.fromJson(savedSuggestionsString, SuggestionListTypeToken<List<String>>()).filter { it.isNotEmpty() }
            addSection(savedSuggestions, activity.resources.getString(R.string.recent_searches), SuggestedSearchItem.TYPE_RECENT)
        }

        // Load trending search suggestions.
        val cachedTrendingSuggestions = FlipboardManager.instance.trendingSearches.filter { it.isNotEmpty() }
        // Trending is added after recent, so when both exist the recent section sits above the
        // trending section.
        addSection(cachedTrendingSuggestions, activity.resources.getString(R.string.trending_searches), SuggestedSearchItem.TYPE_TRENDING)
    }

    /**
     * Appends one header row and then one row per string, all sharing the given type. For example,
     * ["cats", "dogs"] with TYPE_RECENT adds three rows: the header, "cats" and "dogs".
     */
    private fun addSection(list: List<String>, header: String, type: String) {
        if (list.isNotEmpty()) {
            adapter.items += SuggestedSearchItem(header, true, type)
            // Add the section's suggestions below its header.
            adapter.items += list.map { SuggestedSearchItem(it, false, type) }
        }
        // Runs even when the list was empty and nothing was appended.
        adapter.notifyDataSetChanged()
    }

    /**
     * RecyclerView adapter for the recent and trending searches sections.
     */
    private inner class SuggestionAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * These are the values getItemViewType returns; onCreateViewHolder builds an item holder
         * only for itemType and a header holder for anything else.
         */
        private val headerType = 0
        private val itemType = 1
        var items = listOf<SuggestedSearchItem>()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == itemType) ItemViewHolder(parent) else HeaderViewHolder(parent)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val text = items[position].itemText
            when (holder) {
                is ItemViewHolder -> {
                    holder.itemTextView.text = text
                    holder.itemTextView.setOnClickListener { listener?.invoke(text) }
                }
                is HeaderViewHolder -> {
                    holder.headerTitle.text = text
                    // The clear control is shown by comparing the header's text with the
                    // recent-searches string, not by checking the row's type.
                    holder.clearTextView.visibility = if (text == activity.resources.getString(R.string.recent_searches)) View.VISIBLE else View.GONE
                }
            }
        }

        override fun getItemCount(): Int = items.size

        override fun getItemViewType(position: Int): Int {
            return when (items[position].isHeaderTitle) {
                true -> headerType
                false -> itemType
            }
        }

        /**
         * ViewHolder for an item in the search suggestion list.
         */
        private inner class ItemViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recent_trending_item, parent, false)) {

            val itemTextView: TextView by bindView(R.id.recent_trending_search_item_text)

        }

        /**
         * ViewHolder for header sections in the search suggestion list.
         */
        private inner class HeaderViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.recent_search_header, parent, false)) {

            val headerTitle: TextView by bindView(R.id.recent_search_title)
            val clearTextView: TextView by bindView(R.id.clear_recent_search)

            init {
                // Writing an empty string is treated as "no saved searches" by the init block the
                // next time the view is built. The recent header also carries TYPE_RECENT, so the
                // filter removes the header together with its items.
                clearTextView.setOnClickListener {
                    // Clear recent searches from SharedPreferences.
                    FlipboardManager.instance.preferences.edit().putString("recent_search_suggestions", "").apply()
                    // Remove all recent search items from the current item list.
                    adapter.items = adapter.items.filterNot { it.type == SuggestedSearchItem.TYPE_RECENT }
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

}
