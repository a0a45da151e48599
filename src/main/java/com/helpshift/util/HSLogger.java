/*
 * Log lines go to android.util.Log at debug or error level, and errors are also counted in a
 * static counter. Every error entry point (error, logError, logException, logExceptionWithExtras)
 * ends in error, so each one raises the count, while log does not. withExtras turns the extras
 * into text before the message is passed on.
 */
package com.helpshift.util;

import android.util.Log;

import com.helpshift.i.entry.KeyValueEntry;

/**
 * The help centre's log: each call goes to android.util.Log with its extras appended; errors are
 * counted.
 */
public final class HSLogger {
    /**
     * Read and raised only through the synchronized methods below, so counts from several threads
     * are not lost.
     */
    private static int errorCount;

    /** Where logged errors are kept to be sent to the help desk; this build keeps none (null). */
    public static LogStorage logStorage;

    public interface LogStorage {
        java.util.List<com.helpshift.i.info.InstallInfo> getAll();
    }

    public static LogStorage getLogStorage() {
        return logStorage;
    }

    public static void log(String tag, String message, Throwable throwable, KeyValueEntry... extras) {
        // Logs at debug level and is not counted.
        Log.d(tag, withExtras(message, extras), throwable);
    }

    public static void error(String tag, String message, Throwable throwable, KeyValueEntry... extras) {
        countError();
        Log.e(tag, withExtras(message, extras), throwable);
    }

    public static void logError(String tag, String message, Throwable throwable, KeyValueEntry... extras) {
        error(tag, message, throwable, extras);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logExceptionWithExtras(String tag, String message, Throwable throwable, KeyValueEntry... extras) {
        error(tag, message, throwable, extras);
    }

    public static synchronized int getErrorCount() {
        return errorCount;
    }

    private static synchronized void countError() {
        errorCount++;
    }

    private static String withExtras(String message, KeyValueEntry[] extras) {
        // With no extras the message passes through unchanged, even when it is null.
        if (extras == null || extras.length == 0) {
            return message;
        }
        // When extras are present the message must not be null, because the builder starts from
        // it. Null extras are skipped; every other extra adds ", " followed by its describe()
        // text.
        StringBuilder builder = new StringBuilder(message);
        for (KeyValueEntry extra : extras) {
            if (extra != null) {
                builder.append(", ").append(extra.describe());
            }
        }
        return builder.toString();
    }
}
