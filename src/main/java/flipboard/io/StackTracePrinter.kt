/*
 * Error callback for Rx chains that prints the throwable's stack trace and does nothing else.
 */
package flipboard.io

import rx.functions.Action1

object StackTracePrinter : Action1<Throwable> {
    override fun call(throwable: Throwable) {
        throwable.printStackTrace()
    }
}
