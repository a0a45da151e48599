package flipboard.gui.section

import flipboard.model.FeedItem

// Collects the items of a group, replacing list items by the items they refer to
object ItemFlattener : (SectionPageGroup) -> List<FeedItem> {

    /**
     * A list item whose referredByItems is null adds nothing.
     */
    override fun invoke(group: SectionPageGroup): List<FeedItem> {
        val newArray = ArrayList<FeedItem>()

        group.items.forEach {
            if (it.isType("list")) {
                it.referredByItems?.let {
                    newArray.addAll(it)
                }
            } else {
                newArray.add(it)
            }
        }

        return newArray
    }
}
