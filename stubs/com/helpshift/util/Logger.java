// Stand-in for the help-centre SDK's Logger (the SDK is not served by any registry), written from
// ToolbarFragment: a debug line with its throwable, through HSLogger.
package com.helpshift.util;

import com.helpshift.i.entry.KeyValueEntry;

public final class Logger {
    public static void log(String tag, String message, Throwable throwable, KeyValueEntry... extras) {
        HSLogger.log(tag, message, throwable, extras);
    }
}
