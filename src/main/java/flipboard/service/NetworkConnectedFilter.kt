/*
 * A predicate that is true only when the emitted NetworkState is a NetworkAvailable. Input of any
 * other type throws on the cast.
 */
package flipboard.service

import rx.functions.Func1
import flipboard.io.NetworkAvailable
import flipboard.io.NetworkState

internal object NetworkConnectedFilter : Func1<Any, Any> {
    override fun call(state: Any): Any = state as NetworkState is NetworkAvailable
}
