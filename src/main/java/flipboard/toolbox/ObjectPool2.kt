/*
 * Keeps only the six most recently recycled objects, dropping the oldest when a seventh arrives.
 */
package flipboard.toolbox

import java.util.ArrayList

class ObjectPool2 {
    private val capacity = 6
    val items = ArrayList<Any>(capacity + 1)

    @Synchronized
    fun recycle(reusable: Any) {
        items.add(reusable)
        if (items.size > capacity) {
            items.removeAt(0)
        }
    }
}
