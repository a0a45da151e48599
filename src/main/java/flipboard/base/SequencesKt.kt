/*
 * Collects every element of the bundle's sequence into a list, then closes the bundle and returns
 * the list.
 */
package flipboard.base

import flipboard.json.ItemBundle

fun <T> ItemBundle<T>.toList(): List<T> {
    return this.asSequence().toList().apply { close() }
}
