/*
 * Casts each emitted item to Runnable and runs it on the calling thread.
 */
package flipboard.service

import rx.functions.Action1

private object RunnableAction : Action1<Any> {
    override fun call(event: Any) {
        (event as Runnable).run()
    }
}
