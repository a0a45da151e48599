/*
 * Treats each emitted item as a no-argument function, invokes it and discards the result.
 */
package flipboard.service

import rx.functions.Action1

private object InvokeFunctionAction : Action1<Any> {
    override fun call(function: Any) {
        (function as Function0<*>).invoke()
    }
}
