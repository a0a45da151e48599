package flipboard.service

/**
 * Runs logout with a null argument on the service.
 */
internal class ClearActivityRunnable(private val service: FlipboardManager) : Runnable {
    override fun run() {
        service.logout(null)
    }
}
