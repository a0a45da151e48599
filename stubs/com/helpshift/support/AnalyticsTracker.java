// Stand-in for the help-centre SDK's AnalyticsTracker (the SDK is not served by any registry),
// written from its callers (the handlers of com.helpshift.support.handlers, the support screens): each event is sent to
// the help desk as it happens, with its type, data and time.
package com.helpshift.support;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class AnalyticsTracker {
    /** An event with no data. */
    public static void logEvent(String type) {
        trackEvent(type, new JSONObject());
    }

    public static void trackEvent(String type, JSONObject data) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("t", type);
        params.put("d", data.toString());
        params.put("ts", String.valueOf(System.currentTimeMillis() / 1000.0));
        SupportSession.call(1, "/events/", params, new HashMap<String, Object>(), null, null, null);
    }
}
