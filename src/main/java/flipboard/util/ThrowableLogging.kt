/*
 * Writes warning-level log entries under one shared tag, using the throwable's own text when no
 * message is given.
 */
package flipboard.util

import android.util.Log

private const val LOG_TAG = "flip"

/**
 * Logs an unexpected but survivable condition at warning level, with the message and the
 * throwable's stack trace.
 */
fun warnThrowable(throwable: Throwable, message: String?) {
    Log.w(LOG_TAG, message ?: throwable.toString(), throwable)
}
