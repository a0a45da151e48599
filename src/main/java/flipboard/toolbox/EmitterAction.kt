/*
 * Adapts a Kotlin lambda to the Action1 that Observable.create takes for emitters.
 */
package flipboard.toolbox

import rx.Emitter
import rx.functions.Action1

internal class EmitterAction<T>(private val emitter: (Emitter<T>) -> Unit) : Action1<Emitter<T>> {
    override fun call(target: Emitter<T>) {
        emitter(target)
    }
}
