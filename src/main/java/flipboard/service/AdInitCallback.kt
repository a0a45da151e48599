/*
 * Rx action that flushes the manager's read state, ignoring the emitted value.
 */
package flipboard.service

class AdInitCallback<T>(private val flipboardManager: FlipboardManager) : rx.functions.Action1<T> {

    override fun call(t: T) {
        flipboardManager.flushReadState()
    }
}
