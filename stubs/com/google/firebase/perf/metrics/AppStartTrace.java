// Stand-in for com.google.firebase.perf.metrics.AppStartTrace (firebase-perf), which no registry here
// serves. The performance SDK times the launcher activity's start; there is no performance service
// here, so nothing is timed or sent.
package com.google.firebase.perf.metrics;

public final class AppStartTrace {
    private AppStartTrace() {
    }

    public static void setLauncherActivityOnCreateTime(String activity) {
    }

    public static void setLauncherActivityOnStartTime(String activity) {
    }

    public static void setLauncherActivityOnResumeTime(String activity) {
    }
}
