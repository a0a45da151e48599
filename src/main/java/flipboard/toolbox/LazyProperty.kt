/*
 * Property delegate that runs its initializer on the first read, unless a write came first, and
 * caches the result; both accessors lock the delegate instance.
 */
package flipboard.toolbox

import kotlin.reflect.KProperty

open class LazyProperty<T : Any>(private val initializer: () -> T) {
    lateinit var value: T
    private var initialized = false

    @Synchronized
    operator fun getValue(thisRef: Any, property: KProperty<*>): T {
        if (!initialized) {
            setValue(thisRef, property, initializer())
        }
        return value
    }

    @Synchronized
    open operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        this.value = value
        initialized = true
    }
}
