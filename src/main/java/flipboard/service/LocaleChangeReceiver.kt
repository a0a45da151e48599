/*
 * On a locale change broadcast, this drops the cached string overrides and reloads every watched
 * file. Only after every reload call has returned does it emit on localeChangeNotifier.
 */
package flipboard.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

internal class LocaleChangeReceiver(private val service: FlipboardManager) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        service.logger.info("Received locale changed notification in FlipboardManager")
        service.cachedOverrides = null

        synchronized(service.watchedFiles) {
            // Iterates over a copy made by toMap, so the loop works on a fixed set of entries
            // while the lock is held.
            for ((_, value) in service.watchedFiles.toMap()) {
                value.reload()
            }
        }
        service.localeChangeNotifier.emit(Any())
    }
}
