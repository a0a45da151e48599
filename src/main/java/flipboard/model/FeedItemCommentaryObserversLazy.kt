/*
 * A singleton function object that supplies a new list, with initial capacity five, of weak
 * references to commentary-changed observers.
 */
package flipboard.model

import java.lang.ref.WeakReference

private object FeedItemCommentaryObserversLazy : () -> ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>> {
    /**
     * Weak references leave the observers free to be garbage collected.
     */
    override fun invoke() = ArrayList<WeakReference<FeedItem.CommentaryChangedObserver>>(5)
}
