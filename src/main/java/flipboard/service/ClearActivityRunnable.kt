package flipboard.service

/**
 * Runs logout2 with a null argument on the service.
 */
internal class ClearActivityRunnable(private val service: FlipboardManager) : Runnable {
    override fun run() {
        service.logout2(null)
    }
}
