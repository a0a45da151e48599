/*
 * Defines a closed set of content actions that callers can match exhaustively, some carrying a
 * title, commentary or feed item.
 */
package flipboard.gui

import flipboard.model.Commentary
import flipboard.model.FeedItem

sealed class ContentAction {
    class TitleAction(val title: String) : ContentAction()

    class EmptyAction : ContentAction()

    class DismissAction : ContentAction()

    class CommentaryAction(val commentary: Commentary) : ContentAction()

    class FeedItemAction(val feedItem: FeedItem) : ContentAction()
}
