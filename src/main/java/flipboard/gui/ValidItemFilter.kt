package flipboard.gui

import flipboard.model.CommentaryResult
import rx.functions.Func1

/**
 * Cleans up the result data from a commentary() request: the result at position 0 is always
 * kept, later results are dropped if they are missing commentary or item.
 */
internal object ValidItemFilter : Func1<List<CommentaryResult.Item>, List<CommentaryResult.Item>> {
    /**
     * Index 0 is kept even when its item or commentary is null; every later entry needs both.
     */
    override fun call(items: List<CommentaryResult.Item>): List<CommentaryResult.Item> {
        return items.filterIndexed { i, item -> i == 0 || (item.item != null && item.commentary != null) }
    }
}
