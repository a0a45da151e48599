/*
 * A pager adapter that shows one list page per content-guide folder, each page a ListView backed
 * by a new ContentDrawerAdapter. refresh maps folders to titles and to drawer item lists, and each
 * setter notifies the pager. Page root views are recycled through an object pool keyed by the
 * holder class, with the holder kept in the view's tag. Only page 0's adapter is kept, and the
 * auto-scroll calls reach its carousel view through it. The companion's buildDrawerItems turns
 * flat config sections into groups separated by headers.
 */
package flipboard.gui

import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.model.ConfigFolder
import flipboard.model.ConfigSection
import flipboard.model.ContentDrawerListItem
import flipboard.model.ContentDrawerListItemHeader
import flipboard.service.ContentDrawerHandler
import flipboard.toolbox.ObjectPool

class ExploreViewPagerAdapter(val activity: FlipboardActivity) : PagerAdapter() {
    /**
     * Replacing the list makes the pager re-query its pages.
     */
    var sections: List<List<ContentDrawerListItem>> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    var titles: List<String> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * The adapter of page 0: it is set when that page is instantiated and cleared when that page
     * is destroyed.
     */
    private var currentListAdapter: ContentDrawerAdapter? = null

    private class ExploreTabViewHolder(itemView: View) {
        val listView = itemView.findViewById<ListView>(R.id.explore_tab_list_view)!!
    }

    private val viewPool = ObjectPool<Any>(1, 3)

    /**
     * Upper-cased with the device's default locale.
     */
    override fun getPageTitle(position: Int): CharSequence = titles[position].toUpperCase()

    /**
     * The page key returned by instantiateItem is the root view itself, so identity comparison is
     * enough.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean = view === `object`

    override fun getCount(): Int = sections.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A null result means the pool had nothing, so a root view is inflated and its holder is
        // stored in the tag. The cast in the else branch relies on every pooled view having been
        // tagged here.
        var rootView = viewPool.obtain(ExploreTabViewHolder::class, View::class.java)
        val holder = if (rootView == null) {
            rootView = LayoutInflater.from(activity).inflate(R.layout.fragment_discovery_explore_tab_list_view, container, false)
            val holder = ExploreTabViewHolder(rootView)
            rootView.tag = holder
            holder
        } else {
            rootView.tag as ExploreTabViewHolder
        }
        // A new adapter is created even for a recycled view, so no list state carries over between
        // pages.
        val currentListAdapter = ContentDrawerAdapter(activity)
        holder.listView.adapter = currentListAdapter
        if (position == 0) {
            this.currentListAdapter = currentListAdapter
        }
        currentListAdapter.setItems(sections[position])
        container.addView(rootView)
        return rootView
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(`object` as View)
        viewPool.release(ExploreTabViewHolder::class, `object`)
        // Destroying page 0 clears the reference, so auto-scroll calls do nothing until page 0
        // is instantiated again.
        if (position == 0) {
            currentListAdapter = null
        }
    }

    /**
     * Returns null and does nothing when page 0 is not instantiated or its adapter has no carousel
     * view.
     */
    fun startAutoScroll() = currentListAdapter?.carouselView?.startAutoScroll(2000)

    fun stopAutoScroll() = currentListAdapter?.carouselView?.stopAutoScroll()

    companion object {
        // Groups sections by subhead: untitled bricks first, then "Sections" and "Publishers", then the remaining groups
        fun buildDrawerItems(configSections: List<ConfigSection>): List<ContentDrawerListItem> {
            val drawerItems = mutableListOf<ContentDrawerListItem>()
            // groupBy keeps the order in which each subhead first appears, and so does the mutable
            // copy. For subheads Publishers, Music, "", Sections and null, the result is the brick
            // group, then SECTIONS, PUBLISHERS, MUSIC, then the null group with no header. The ""
            // group is removed here whether or not it has bricks.
            val groupedSections = configSections.groupBy { it.subhead }.toMutableMap()
            (groupedSections.remove("")?.filter { it.brick != null }?.takeIf { it.isNotEmpty() }?.let { ContentDrawerHandler.groupBricks(it) })?.let { drawerItems += it }
            val orderedGroups = arrayOf(
                    "Sections",
                    "Publishers")
            for (key in orderedGroups) {
                // Removing the key keeps the final loop from adding this group a second time.
                val models = groupedSections.remove(key)
                // A header is added only when at least one section with a remote id remains, so a
                // group with no such section leaves no empty header.
                models?.filter { it.remoteid != null }?.takeIf { it.isNotEmpty() }?.let {
                    drawerItems.add(ContentDrawerListItemHeader(key.toUpperCase(), null))
                    drawerItems.addAll(it)
                }
            }
            for ((key, value) in groupedSections) {
                value.filter { it.remoteid != null }.takeIf { it.isNotEmpty() }?.let {
                    // A null or empty subhead adds its items without any header.
                    if (key != null && key.isNotEmpty()) {
                        drawerItems.add(ContentDrawerListItemHeader(key.toUpperCase(), null))
                    }
                    drawerItems.addAll(it)
                }
            }
            return drawerItems
        }
    }

    /** One page per content guide folder: its title, and its sections grouped by buildDrawerItems. */
    fun refresh(folders: List<ConfigFolder>) {
        // Setting titles and then sections notifies the pager twice; between the two calls the old
        // sections are paired with the new titles.
        titles = folders.map { it.title }
        // A folder with null sections gets an empty page rather than failing.
        sections = folders.map { buildDrawerItems(it.sections.orEmpty()) }
    }
}
