/*
 * RxJava mapping function for flatMap that turns one feed item into a stream emitting each entry
 * of its commentary list.
 */
package flipboard.gui

import rx.Observable
import rx.functions.Func1
import flipboard.model.Commentary
import flipboard.model.FeedItem

internal object CommentaryFlattener : Func1<FeedItem, Observable<Commentary>> {
    override fun call(feedItem: FeedItem): Observable<Commentary> {
        return Observable.from(feedItem.commentary.commentary)
    }
}
