/*
 * Sends a non-fatal throwable and its message to Firebase crash reporting.
 */
package flipboard.util

import com.google.firebase.crash.FirebaseCrash

object CrashReporter {
    @JvmStatic fun reportNonFatal(throwable: Throwable, message: String?) {
        FirebaseCrash.log(message)
        FirebaseCrash.report(throwable)
    }
}
