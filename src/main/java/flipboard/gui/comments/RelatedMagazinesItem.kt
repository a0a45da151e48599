package flipboard.gui.comments

import flipboard.model.Magazine

/**
 * One row listing several related magazines.
 */
class RelatedMagazinesItem(val relatedMagazines: List<Magazine>) : CommentListItem(CommentItemType.RELATED_MAGAZINES)
