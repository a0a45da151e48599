/*
 * Turns one commentary result into a stream that emits each of its items in order, for use with
 * flatMap.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import rx.Observable
import rx.functions.Func1

object CommentaryItemsFlattener : Func1<CommentaryResult, Observable<CommentaryResult.Item>> {
    override fun call(result: CommentaryResult): Observable<CommentaryResult.Item> {
        return Observable.from(result.items)
    }
}
