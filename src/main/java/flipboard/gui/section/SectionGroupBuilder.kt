/*
 * Turns feed items into page groups, each one page laid out with a SectionPageTemplate.
 * buildGroups filters a franchise item's children and calls layoutGroup again and again, removing
 * the items each page used until none remain, then writes franchise paging data onto every group
 * it built. layoutGroup uses a forced, numbered or album/cover template when one applies;
 * otherwise it asks findBestTemplate. findBestTemplate scores each eligible template, subtracts
 * penalties for group types repeated from recent pages, and adds the score of the best next page.
 * The create functions build single-purpose groups around fallbackTemplate or a fixed page type.
 */
package flipboard.gui.section

import android.content.res.Configuration
import flipboard.activities.SettingsFragment
import flipboard.app.R
import flipboard.gui.ActionBarHeightProvider
import flipboard.model.FeedItem
import flipboard.model.SectionPageTemplate
import flipboard.model.SidebarGroup
import flipboard.service.AdManager
import flipboard.service.FeedItemUtil
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.ScreenUtil

object SectionGroupBuilder {

    /**
     * Used for single-item pages (albums, section covers, ads, follow discovery) and as the last
     * resort in layoutGroup when no other group was chosen.
     */
    @JvmStatic
    val fallbackTemplate: SectionPageTemplate = SectionPageTemplates.backupTemplate
    /**
     * Chosen once, when the object is initialized: large tablets get nytMostEmailedTemplate, other
     * tablets get doubleTeamTemplate, and phones get fallbackTemplate.
     */
    private val numberedTemplate: SectionPageTemplate

    /**
     * Computed on first use only and then reused; layoutGroup subtracts it from the height before
     * building templated groups.
     */
    private val toolbarHeight: Int by lazy(ActionBarHeightProvider(FlipboardManager.instance.resources))

    init {
        numberedTemplate = if (FlipboardManager.instance.isTablet) {
            when (FlipboardManager.instance.resources.getBoolean(R.bool.is_tablet_large)) {
                true -> SectionPageTemplates.nytMostEmailedTemplate
                else -> SectionPageTemplates.doubleTeamTemplate
            }
        } else fallbackTemplate
    }

    @JvmStatic
    fun buildGroups(section: Section, franchiseItem: FeedItem, precedingGroups: List<SectionPageGroup>, width: Int, height: Int)
            : MutableList<SectionPageGroup> {
        val groups = ArrayList<SectionPageGroup>()
        // The capacity is only a hint; a null items list gives an empty list, so the while loop
        // below never runs and no groups are returned.
        val items = ArrayList<FeedItem>(franchiseItem.items?.size ?: 0)
        franchiseItem.items?.forEach {
            if (!FlipboardManager.instance.currentUser.isItemHidden(it)) {
                if ("likes" == franchiseItem.groupType && it.isActivityItem
                        && section.isFlipboardProfile && section.matchesUserId(it.userid)) { // For "likes" groups in user profiles, only add the liked item to the section
                    // If unwrapping returns null, the activity wrapper itself is kept, so the item
                    // is never dropped here.
                    items.add(FeedItemUtil.unwrapActivityItem(it) ?: it)
                } else {
                    items.add(it)
                }
            }
            // Runs for every child, hidden ones included, so each one points back to its
            // franchise.
            it.parentGroup = franchiseItem
        }

        // Layout all posts to create a list of groups
        var sectionIndex = 0
        val preferredLayoutStyle = franchiseItem.groupRenderHints?.preferredLayoutStyle
        // Each pass builds one page and removes the items it used from items, so the loop ends
        // once every item is placed.
        while (items.isNotEmpty()) {
            var group: SectionPageGroup?
            val threeUpCover = "threeUpCover" == preferredLayoutStyle
                    && items.size >= SectionPageTemplates.homeFeedCoverTemplate.numberOfItems
            // Both layouts need at least their template's item count; with fewer items left, the
            // general layoutGroup path is used instead.
            val fourUpGrid = "fourUpGrid" == preferredLayoutStyle
                    && items.size >= SectionPageTemplates.pillarsTemplate.numberOfItems

            if (threeUpCover) {
                // A cover or grid takes all remaining items in one group, and clearing the list
                // ends the loop after this page.
                group = SectionPageGroup(section, SectionPageTemplates.homeFeedCoverTemplate, items, null, true, width, height, true)
                items.clear()
            } else if (fourUpGrid) {
                group = SectionPageGroup(section, SectionPageTemplates.pillarsTemplate, items, null, true, width, height, true)
                items.clear()
            } else {
                // A fresh empty pagebox list is passed each time, so no pagebox is placed on
                // franchise pages.
                val layout = layoutGroup(section, items, precedingGroups, ArrayList(), width, height, true)
                group = layout.first
                // layoutGroup returns the flattened items the page consumed, so list items are
                // removed by what they refer to.
                items.removeAll(layout.second)
            }

            group?.let {
                val franchise = FeedItemState(franchiseItem)
                franchise.sectionTitle = franchiseItem.title

                val detailSectionLink = franchiseItem.getDetailSectionLink()
                if (detailSectionLink != null) {
                    franchise.sectionRemoteId = detailSectionLink.remoteid
                    franchise.footerTitle = detailSectionLink.title
                }
                // pageIndex counts only the groups actually added, starting at 0.
                franchise.pageIndex = sectionIndex
                sectionIndex++

                it.franchise = franchise
                groups.add(it)
            }
        }
        groups.forEach {
            // The total count is known only after the loop, so it is set in a second pass: three
            // pages give pageCount 3 on each of them.
            it.franchise.pageCount = groups.size
        }
        return groups
    }

    @JvmStatic
    fun layoutGroup(section: Section,
                    items: MutableList<FeedItem>,
                    precedingGroups: List<SectionPageGroup>,
                    pageboxes: MutableList<SidebarGroup>,
                    width: Int, height: Int,
                    sideBySide: Boolean): Pair<SectionPageGroup?, List<FeedItem>> {
        // Pick the best template to display the first items of a group
        if (items.isEmpty()) {
            // An empty list yields no group and no used items, which callers must handle.
            return Pair(null, emptyList())
        }
        val isPortrait = (FlipboardManager.instance.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
        val forcedTemplate = SettingsFragment.forcedSectionTemplate

        // A forced template from settings wins only if there are enough items to fill it;
        // otherwise normal selection goes on.
        if (forcedTemplate != null && forcedTemplate.numberOfItems <= items.size) {
            val forcedGroup = SectionPageGroup(section, forcedTemplate, items, null, isPortrait, width, (height - toolbarHeight), sideBySide)
            return Pair(forcedGroup, ItemFlattener(forcedGroup))
        }

        val item = items.first()

        var group: SectionPageGroup? = null
        // If it's an album or a section cover, use that template.
        // If it's enumerated, try a better template than usual
        if (section.meta.isNumbered) {
            // Numbered sections always use numberedTemplate, and the check at the next if skips
            // findBestTemplate for them.
            group = SectionPageGroup(section, numberedTemplate, items,
                    null, isPortrait, width, (height - toolbarHeight), sideBySide)
        } else if (item.isAlbum || item.isSectionCover) {
            // An album or section cover at the head of the list gets a page of its own, holding
            // just that one item.
            group = SectionPageGroup(section, fallbackTemplate, item, SectionPageGroup.PageType.REGULAR)
        }
        if (group == null && !section.meta.isNumbered) {
            // templateLookAheadDepth is passed as the look-ahead depth, so with 1 each candidate is also scored
            // by its best following page.
            group = findBestTemplate(section, items, precedingGroups, pageboxes, width, (height - toolbarHeight), isPortrait,
                    templateLookAheadDepth, sideBySide)
        }
        group?.let {
            // Finds the most recent preceding group with a positive index and adds its item count
            // minus one. A last group with index 4 and 3 items gives prev 6, so this group's index
            // is 7; with no such group, the index is 1.
            val prev = precedingGroups.asReversed().find { it.index > 0 }?.let { it.index + if (it.items.size > 0) it.items.size-1 else 0 } ?: 0
            it.index = prev+1
        }

        if (group == null) {
            // Reached when findBestTemplate found no candidate, so layoutGroup still returns a
            // one-item page for a non-empty list.
            group = SectionPageGroup(section, fallbackTemplate, items.first(), SectionPageGroup.PageType.REGULAR)
        }
        // Flattening means a list item counts as used through the items it refers to, which is
        // what buildGroups removes.
        val usedItems = ItemFlattener(group)
        group?.let {
            // Debug only: this re-scores each item against its template area so the log shows how
            // the group's score came about.
            if (templateLogger.enabled) {
                val screenWidth = ScreenUtil.getScreenWidth()
                val screenHeight = ScreenUtil.getScreenHeight()
                val areas = it.template.getAreas(isPortrait)
                templateLogger.debug("template %s - %s",
                        it.template.name, it.template.description)
                for (i in 0 until it.items.size) {
                    val builder = StringBuilder()
                    val groupItem = it.items[i]
                    val score = SectionPageGroup.scoreItem(screenWidth,
                            screenHeight,
                            areas[i], section, groupItem,
                            isPortrait, builder)
                    templateLogger.debug("item score, ${groupItem.hashCode()}, $score, ${groupItem.type}, ${groupItem.id}, ${groupItem.title}, $builder")
                }
                templateLogger.debug("group score, %d", it.score)
            }
        }

        return Pair(group, usedItems)
    }

    /**
     * This function picks the best template for the first items of a list of FeedItems,
     * scoring each eligible template and optionally looking ahead at the following pages.
     */
    private fun findBestTemplate(section: Section, items: MutableList<FeedItem>,
                                 precedingGroups: List<SectionPageGroup>,
                                 pageboxes: MutableList<SidebarGroup>,
                                 width: Int, height: Int,
                                 isPortrait: Boolean, lookAhead: Int,
                                 sideBySide: Boolean): SectionPageGroup? {
        // Only these two content service names count as news here.
        val contentService = section.contentServiceName
        val isNewsSection = "nytimes" == contentService || "ft" == contentService

        // For news, we only care about having a cover on the first page
        val isFirst = precedingGroups.isEmpty()

        // Not show fallback for News on Tablet
        val notAllowFallback = isNewsSection && FlipboardManager.instance.isTablet

        val eligibleTemplates = ArrayList<SectionPageTemplate>()
        FlipboardManager.instance.availableTemplates.forEach {
            // On the first page only templates allowed as a first page are kept; for news on a
            // tablet, fallbackTemplate (compared by identity) is left out.
            if ((!isFirst || it.isAllowedAsFirstPage(isNewsSection)) && !(notAllowFallback && it === fallbackTemplate)) {
                eligibleTemplates.add(it)
            }
        }

        val precedingGroupCount = precedingGroups.size
        var bestGroup: SectionPageGroup? = null

        // Pick a pagebox to use if there is one
        var pagebox: SidebarGroup? = null
        var isEduModule = false
        // Takes the first pagebox whose pageIndex has been reached, that is shown inline, and that
        // has items or is an edu module.
        for (possiblePagebox in pageboxes) {
            if (pagebox == null && possiblePagebox.pageboxHints != null &&
                    possiblePagebox.pageboxHints.pageIndex <= precedingGroupCount &&
                    possiblePagebox.showInline) {
                isEduModule = SidebarGroup.RenderHints.EDU_MODULES.contains(possiblePagebox.pageboxHints.type)
                if (possiblePagebox.hasItems() || isEduModule) {
                    pagebox = possiblePagebox

                    break
                }
            }
        }

        if (pagebox != null && isEduModule) {
            // An edu-module pagebox fills the whole page, so no template is scored.
            bestGroup = SectionPageGroup(section, pagebox)
        } else {
            // depth = Number of groups we look back to disallow the same template.
            //         The first element should have the highest penalty.
            val depthPenalties = if (FlipboardManager.instance.isTablet) intArrayOf(500, 100, 120, 400, 10) else intArrayOf(50, 15, 5, 5)
            // With no eligible template, or none that fits the remaining items, bestGroup stays
            // null and null is returned.
            nextTemplate@ for (template in eligibleTemplates) {
                // Check if there are enough items
                if (template.numberOfItems > items.size) {
                    templateLogger.debug("Can't try ${template.name}, not enough items")
                    continue
                }

                if (template.maxFrequency > 0) {
                    val templateFrequency = 1 / template.maxFrequency
                    val numPagesAgo = Math.ceil(templateFrequency.toDouble()).toInt()
                    // For example, with five preceding groups and numPagesAgo 3, firstPageToCheck
                    // is 2 and the loop below checks indices 4 and 3; an identical template there
                    // rules this one out.
                    val lastPageToCheck = Math.min(numPagesAgo, precedingGroups.size - 1)
                    val firstPageToCheck = precedingGroups.size - lastPageToCheck

                    // Check if the template was used recently
                    for (i in precedingGroups.size - 1 downTo firstPageToCheck + 1) {
                        if (precedingGroups[i].template === template) {
                            templateLogger.debug("Can't try ${template.name}, it was excluded because it was overused")
                            continue@nextTemplate
                        }
                    }
                }

                // We have enough items
                val group = SectionPageGroup(section, template, items, pagebox, isPortrait, width, height, sideBySide)
                templateLogger.debug("Trying ${template.name} with ${items.size} items left. Initial score is ${group.score}")

                var page: SectionPageGroup?
                // review the tail of precedingGroups, lowering the score for each group type
                // the template shares with a recent page
                for (pageIdx in precedingGroups.indices.reversed()) {
                    page = precedingGroups[pageIdx]

                    // stop once the page is beyond the penalty depth
                    val pagesAgo = precedingGroups.size - pageIdx
                    // pagesAgo starts at 1 for the latest page; the loop stops before pagesAgo
                    // reaches the array size, so a tablet looks back at most 4 pages and a phone
                    // at most 3.
                    if (pagesAgo == depthPenalties.size) break

                    // for each group type placed into this candidate template
                    for (typeA in template.types) {

                        // for each page review-position's group type
                        for (typeB in page.template.types) {

                            // check if the same type
                            if (typeA == typeB) {
                                // This is integer division per matching type pair. On a tablet, a
                                // two-type template whose types both match the previous page loses
                                // 500/2 twice, 500 in all.
                                val score = depthPenalties[pagesAgo - 1] / template.types.size
                                group.score -= score
                            }
                        }
                    }
                }

                if (lookAhead > 0) {
                    templateLogger.debug("Score for ${template.name} without looking ahead: ${group.score}")
                    // The current group already uses up some items
                    val itemsCopy = ArrayList(items)
                    itemsCopy.removeAll(group.items)

                    // The candidate group becomes the last of the preceding groups
                    val precedingCopies = ArrayList<SectionPageGroup>(precedingGroups.size + 1)
                    precedingCopies.addAll(precedingGroups)
                    precedingCopies.add(group)

                    // After this group is laid out, these pageboxes may not have been placed
                    val groupPageboxCopies = ArrayList(pageboxes)
                    // But we definitely don't need to check it again
                    if (group.pagebox != null) {
                        groupPageboxCopies.remove(group.pagebox)
                    }

                    templateLogger.debug("Looking ahead $lookAhead pages")
                    // With templateLookAheadDepth 1, this call has lookAhead 0 and scores the next
                    // page without looking any further.
                    val nextGroup = findBestTemplate(section, itemsCopy, precedingCopies, groupPageboxCopies, width, height, isPortrait,
                            lookAhead - 1, sideBySide)
                    if (nextGroup != null) {
                        // A candidate's score becomes its own score plus the best next page's
                        // score, so a template that leaves poor items for the next page can lose.
                        group.score += nextGroup.score
                        templateLogger.debug("Score for ${template.name} after looking ahead: ${group.score}")
                    } else {
                        templateLogger.debug("Nothing to look ahead to for ${template.name}")
                    }
                }

                // Strict comparison means ties keep the earlier template in availableTemplates
                // order.
                if (bestGroup == null || bestGroup.score < group.score) {
                    bestGroup = group
                }
            }
        }

        if (pagebox != null) {
            // Removing the chosen pagebox from the caller's list stops later pages from placing it
            // again.
            pageboxes.remove(pagebox)
        }

        return bestGroup
    }

    @JvmStatic
    fun createFavoriteCoverGroup(): SectionPageGroup {
        return SectionPageGroup(SectionPageGroup.PageType.FAVORITE_COVER)
    }

    @JvmStatic
    fun createLoadingGroup(): SectionPageGroup {
        return SectionPageGroup(SectionPageGroup.PageType.LOADING)
    }

    @JvmStatic
    fun createNoContentGroup(): SectionPageGroup {
        return SectionPageGroup(SectionPageGroup.PageType.NO_CONTENT)
    }

    @JvmStatic
    fun createAdGroup(section: Section, ad: AdManager.AdPlacement): SectionPageGroup {
        // The ad page has a placeholder image item that carries the section's service.
        val item = FeedItem().apply {
            type = "image"
            service = section.service
        }
        return SectionPageGroup(section, fallbackTemplate, item, ad)
    }

    @JvmStatic
    fun createFollowDiscoveryGroup(section: Section): SectionPageGroup {
        val item = FeedItem().apply {
            type = "follow_discovery"
        }
        return SectionPageGroup(section, fallbackTemplate, item, SectionPageGroup.PageType.REGULAR)
    }
}
