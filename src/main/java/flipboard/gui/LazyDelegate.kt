/*
 * Read-only property delegate that calls the initializer with the owner and property on the first
 * read, then returns that cached result, including null, on every later read.
 */
package flipboard.gui

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class LazyDelegate<T, V>(
    initializer: (T, KProperty<*>) -> V
) : ReadOnlyProperty<T, V> {
    private object UninitializedValue

    private val initializer = initializer
    private var value: Any? = UninitializedValue

    override operator fun getValue(thisRef: T, property: KProperty<*>): V {
        if (value == UninitializedValue) {
            value = initializer(thisRef, property)
        }

        return value as V
    }
}
