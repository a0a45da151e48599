package flipboard.gui.comments

import flipboard.model.Commentary
import flipboard.model.CommentaryResult

/**
 * Holds the comments grouped under a single hidden-comments row.
 */
class HiddenCommentsItem(val resultItem: CommentaryResult.Item, val hiddenComments: List<Commentary>) :
    CommentListItem(CommentItemType.HIDDEN_COMMENTS)
