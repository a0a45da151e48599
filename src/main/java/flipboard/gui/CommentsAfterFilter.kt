/*
 * RxJava predicate that passes only comments created strictly after the given threshold; the input
 * is cast to Commentary.
 */
package flipboard.gui

import rx.functions.Func1
import flipboard.model.Commentary

internal class CommentsAfterFilter(private val threshold: Long) : Func1<Any, Boolean> {

    override fun call(o: Any): Boolean = (o as Commentary).isComment() && o.dateCreated > threshold
}
