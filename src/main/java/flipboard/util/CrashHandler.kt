/*
 * Reports each uncaught exception to usage tracking and to the happy-user crash record, guarding
 * each step so its own failure still lets the crash reach the prior default handler.
 */
package flipboard.util

import flipboard.usage.AppUsageManager

object CrashHandler : Thread.UncaughtExceptionHandler {
    override fun uncaughtException(thread: Thread, e: Throwable) {
        try {
            AppUsageManager.reportCrash(thread, e)
        } catch (e2: Throwable) {
            e2.printStackTrace()
        }

        try {
            HappyUserManager.recordCrash()
        } catch (e2: Throwable) {
            e2.printStackTrace()
        }

        FlipLog.defaultHandler2.uncaughtException(thread, e)
    }

}
