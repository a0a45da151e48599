/*
 * A SECTION row holding a feed item and an optional section.
 */
package flipboard.gui.comments

import flipboard.model.FeedItem
import flipboard.service.Section

class SectionItem(val section: Section?, val item: FeedItem) : CommentListItem(CommentItemType.SECTION)
