/*
 * Sealed, so a when over the row kinds can be exhaustive without an else branch.
 */
package flipboard.gui

import flipboard.model.Commentary
import flipboard.model.FeedItem

/**
 * One row of the sidebar list built by SidebarContributorsAdapter: a header, the edit row, the
 * add-contributor row, a contributor, or a feed item of the section's sidebar group.
 */
sealed class SidebarItem {
    class HeaderItem(val title: String) : SidebarItem()
    /**
     * These are plain classes rather than data classes, so two instances are equal only when they
     * are the same object.
     */
    class EditItem : SidebarItem()
    class AddContributorItem : SidebarItem()
    class ContributorItem(val contributor: Commentary) : SidebarItem()
    class FeedItemItem(val feedItem: FeedItem) : SidebarItem()
}
