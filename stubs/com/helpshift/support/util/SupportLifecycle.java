// Stand-in for the help-centre SDK's SupportLifecycle (the SDK is not served by any registry),
// written from ToolbarFragment, whose screens attach and detach: while one of them is attached the
// help centre is on screen.
package com.helpshift.support.util;

import android.content.Context;

public final class SupportLifecycle {
    private static int attached;

    public static synchronized void attach(Context context) {
        attached++;
    }

    public static synchronized void detach(Context context) {
        attached = Math.max(0, attached - 1);
    }

    public static synchronized boolean isOnScreen() {
        return attached > 0;
    }
}
