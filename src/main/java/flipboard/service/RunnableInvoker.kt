/*
 * Adapts a Kotlin lambda to Runnable by calling the lambda in run.
 */
package flipboard.service

class RunnableInvoker(private val action: () -> Unit) : Runnable {

    override fun run() {
        action()
    }
}
