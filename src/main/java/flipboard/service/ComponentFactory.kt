/*
 * Function object that returns a new ActivityCache on each call.
 */
package flipboard.service

object ComponentFactory: (() -> ActivityCache) {
    override fun invoke(): ActivityCache {
        return ActivityCache()
    }

}
