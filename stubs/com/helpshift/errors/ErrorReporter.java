// Stand-in for the help-centre SDK's ErrorReporter (the SDK is not served by any registry), written
// from LifecycleTracker: whether the logged errors are sent to the help desk (once a day at most).
package com.helpshift.errors;

public final class ErrorReporter {
    public static boolean enabled = true;
}
