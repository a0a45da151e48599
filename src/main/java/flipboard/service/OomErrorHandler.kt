/*
 * Reacts to an emitted OutOfMemoryError by first clearing the image memory cache and then
 * reporting the error as non-fatal.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.util.CrashReporter
import flipboard.util.ImageManager

internal object OomErrorHandler : Action1<Any> {
    override fun call(event: Any) {
        ImageManager.clearMemoryCache()
        CrashReporter.reportNonFatal(event as OutOfMemoryError, "Trying to avoid crash")
    }
}
