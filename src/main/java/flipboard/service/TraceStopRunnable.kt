/*
 * Stops Android method tracing, then shows a long toast in the app context saying "Trace done!".
 */
package flipboard.service

import android.os.Debug
import android.widget.Toast

internal class TraceStopRunnable(private val service: FlipboardManager) : Runnable {
    override fun run() {
        Debug.stopMethodTracing()
        Toast.makeText(service.appContext, "Trace done!", Toast.LENGTH_LONG).show()
    }
}
