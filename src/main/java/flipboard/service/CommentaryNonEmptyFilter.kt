/*
 * Passes a commentary result only when it is present and holds at least one item.
 */
package flipboard.service

import flipboard.model.CommentaryResult
import rx.functions.Func1

object CommentaryNonEmptyFilter : Func1<CommentaryResult?, Boolean> {
    override fun call(result: CommentaryResult?): Boolean {
        return result != null && result.items != null && !result.items.isEmpty()
    }
}
