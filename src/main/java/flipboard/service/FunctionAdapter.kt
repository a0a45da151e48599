/*
 * Adapts a Kotlin lambda into an RxJava Func1, passing input straight through.
 */
package flipboard.service

import rx.functions.Func1

internal class FunctionAdapter(private val function: (Any?) -> Any?) : Func1<Any?, Any?> {
    override fun call(input: Any?): Any? {
        return function(input)
    }
}
