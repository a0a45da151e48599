// Stand-in for the help-centre SDK's SupportRequest (the SDK is not served by any registry), written
// from SupportStatusTracker: a call to the help desk and the status its last answer had.
package com.helpshift.support.util;

import java.util.Map;

public final class SupportRequest {
    public final int method;
    public final String path;
    public final Map<String, String> params;
    /** The status of the last answer; 0 before any. */
    public int status;

    public SupportRequest(int method, String path, Map<String, String> params) {
        this.method = method;
        this.path = path;
        this.params = params;
    }
}
