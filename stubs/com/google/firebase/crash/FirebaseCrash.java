// Stand-in for com.google.firebase.crash.FirebaseCrash (firebase-crash), which no registry here serves.
// Crash reporting is a service: there is none here, so the log lines and reports go to the
// Android log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    private FirebaseCrash() {
    }

    public static void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }

    public static void report(Throwable throwable) {
        Log.w(TAG, "non-fatal report", throwable);
    }
}
