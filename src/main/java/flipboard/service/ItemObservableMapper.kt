package flipboard.service

import flipboard.model.FeedItem
import rx.Observable
import rx.functions.Func1

/**
 * A [Func1] to map a feed item [Observable] and a feed item to a feed item
 */
class ItemObservableMapper(private val observable: Observable<*>) : Func1<Any?, Any?> {
    /**
     * Re-emits this item once for each value of the wrapped observable, ignoring those values.
     */
    override fun call(item: Any?): Observable<*> {
        item as FeedItem
        return observable.map { t -> item }
    }
}
