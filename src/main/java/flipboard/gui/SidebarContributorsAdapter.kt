/*
 * Builds a fixed list of sidebar rows for a magazine Section once, in init, and binds them in a
 * RecyclerView. In order, the rows are: a contributors header and, for the owner, an edit row; an
 * add-contributor row when allowed; one row per contributor; then a titled group of feed items
 * from sidebarGroup. getItemViewType turns each item's class into a view type, and
 * onCreateViewHolder turns that into a holder. onBindViewHolder dispatches on the holder class and
 * checks the item type again where one holder serves several kinds of item.
 */
package flipboard.gui

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.gui.section.SectionCoverHelper
import flipboard.model.Commentary
import flipboard.model.SidebarGroup
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ImageManager
import flipboard.util.Navigator
import flipboard.util.ShareHelper

class SidebarContributorsAdapter(
    private val activity: FlipboardActivity,
    private val section: Section,
    private val contributors: List<Commentary>,
    private val sidebarGroup: SidebarGroup?,
    private val canAddContributors: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids local to this adapter; AddContributorItem gets defaultViewType, which
     * onCreateViewHolder sends to its else branch, so it too gets a ProfileSearchResultHolder.
     */
    private val profileViewType = 1
    private val defaultViewType = 2
    private val headerViewType = 3
    private val editViewType = 0
    private val itemViewType = 4

    /**
     * Assigned once in init and never changed, so the row list stays fixed for the adapter's
     * lifetime.
     */
    private val items: List<SidebarItem>

    init {
        val mutableItems = mutableListOf<SidebarItem>()

        // The header and edit rows appear only with at least one contributor; the edit row also
        // needs the current user to own the section.
        if (contributors.isNotEmpty()) {
            mutableItems += SidebarItem.HeaderItem(activity.getString(R.string.contributors_header))
            if (section.isOwnedBy(FlipboardManager.instance.currentUser)) {
                mutableItems += SidebarItem.EditItem()
            }
        }

        // Independent of the contributor count, so with no contributors and canAddContributors
        // true the list starts with the add row and has no header.
        if (canAddContributors) {
            mutableItems += SidebarItem.AddContributorItem()
        }

        mutableItems += contributors.map { SidebarItem.ContributorItem(it) }

        // if we have items in rhs sidebar, add them
        if (sidebarGroup?.items?.isNotEmpty() == true) {
            mutableItems += SidebarItem.HeaderItem(sidebarGroup.title)
            mutableItems += sidebarGroup.items.map { SidebarItem.FeedItemItem(it) }
        }

        items = mutableItems
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is ProfileSearchResultHolder -> {
                if (item is SidebarItem.AddContributorItem) {
                    holder.resultIcon.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_add_source))
                    holder.titleText.text = activity.resources.getString(R.string.add_contributors_title)
                    holder.subTitleText.text = activity.resources.getString(R.string.add_contributors_row_description)
                    holder.itemView.setOnClickListener {
                        ShareHelper.inviteContributor(activity, section, "magazine_contributors")
                    }
                } else if (item is SidebarItem.ContributorItem) {
                    val author = item.contributor
                    // Icon URL comes from SectionCoverHelper using the author's image and service;
                    // icon_profile_down shows until it loads.
                    val iconUrl = SectionCoverHelper.getAuthorIconUrl(author.authorImage, author.service)
                    ImageManager.createBuilder(activity).transform()
                            .placeholder(R.drawable.icon_profile_down)
                            .load(iconUrl)
                            .loadInto(holder.resultIcon)
                    holder.titleText.text = author.authorDisplayName
                    // Falls back to the username when the description is null.
                    holder.subTitleText.text = author.authorDescription ?: author.authorUsername
                    holder.itemView.setOnClickListener {
                        // An owner opens the section's profile link from meta, and anyone else
                        // opens their first section link; when that link is null, the click does
                        // nothing.
                        val sectionLink = if (author.type == "owner") section.meta.profileSectionLink else author.sectionLinks.firstOrNull()
                        if (sectionLink != null) {
                            Navigator.openSectionLink(activity, sectionLink, "fast_section_switcher")
                        }
                    }
                }
            }
            is ContributorEditHolder -> {
                // The edit button shows while contributors is non-empty, but the click opens
                // section details only when the Section's own contributors list is non-empty.
                if (contributors.isNotEmpty()) {
                    holder.contributorEditButton.visibility = View.VISIBLE
                    holder.itemView.setOnClickListener {
                        if (section.contributors?.isNotEmpty() == true) {
                            Navigator.openSectionDetails(activity, section.tocSection.remoteid, "magazine_menu")
                        }
                    }
                } else {
                    holder.contributorEditButton.visibility = View.GONE
                }
            }
            is SidebarHeaderHolder -> {
                // Only a HeaderItem sets the title here; any other item leaves the view as it was.
                when (item) {
                    is SidebarItem.HeaderItem -> holder.titleView.text = item.title.toUpperCase()
                    else -> {}
                }
            }
            is SidebarFeedItemHolder -> {
                if (item is SidebarItem.FeedItemItem) {
                    val feedItem = item.feedItem
                    val image = feedItem.image
                    // Hidden when the feed item has no image and set visible otherwise, because a
                    // recycled holder may have been hidden by an earlier bind.
                    if (image == null) {
                        holder.imageView.visibility = View.GONE
                    } else {
                        holder.imageView.visibility = View.VISIBLE
                        ImageManager.createBuilder(activity)
                            .placeholder(R.drawable.light_gray_box)
                            .load(image)
                            .loadInto(holder.imageView)
                    }
                    holder.titleText.text = feedItem.title
                    holder.itemView.setOnClickListener {
                        // Adds and opens the section from the feed item's fields; a null remote id
                        // makes the click a no-op.
                        val sectionId = feedItem.remoteid
                        if (sectionId != null) {
                            Navigator.addAndOpenSection(
                                activity,
                                sectionId,
                                feedItem.feedType,
                                feedItem.title,
                                feedItem.service,
                                feedItem.imageURL,
                                "fast_section_switcher"
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            headerViewType -> SidebarHeaderHolder(parent)
            editViewType -> ContributorEditHolder(parent)
            profileViewType -> ProfileSearchResultHolder(parent)
            itemViewType -> SidebarFeedItemHolder(parent)
            else -> ProfileSearchResultHolder(parent)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Maps each item's class to a view type; AddContributorItem falls to the else branch and
        // gets defaultViewType.
        return when (items[position]) {
            is SidebarItem.HeaderItem -> headerViewType
            is SidebarItem.EditItem -> editViewType
            is SidebarItem.ContributorItem -> profileViewType
            is SidebarItem.FeedItemItem -> itemViewType
            else -> defaultViewType
        }
    }
}
