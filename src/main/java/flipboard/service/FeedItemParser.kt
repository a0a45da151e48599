/*
 * Reads feed items from the JSON in an HTTP response body and emits them one at a time.
 */
package flipboard.service

import flipboard.base.JsonHelper
import flipboard.base.toList
import flipboard.model.FeedItem
import okhttp3.ResponseBody
import rx.Observable
import rx.functions.Func1

/**
 * A [Func1] to parse [FeedItem]s
 */
object FeedItemParser : Func1<Any?, Any?> {
    /**
     * The input must be a ResponseBody, since any other type throws ClassCastException at the
     * cast.
     */
    override fun call(body: Any?): Observable<FeedItem>? {
        return Observable.from(
                JsonHelper.fromJson((body as ResponseBody).byteStream(), FeedItem::class.java).toList()
        )
    }
}
