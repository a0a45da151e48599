// Stand-in for the help-centre SDK's SettingsMap (the SDK is not served by any registry), written
// from its callers (LifecycleTracker stores the config the help desk sends, ConversationData reads
// it): the help desk's settings by key, with their defaults until a config came.
package com.helpshift.support.storage.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public final class SettingsMap {
    public static final Map<String, Object> values = new HashMap<String, Object>();

    static {
        // "san": show archived conversations as archived.
        values.put("san", false);
    }

    /** Takes every setting of a config; a null config changes nothing. */
    public static synchronized void update(JSONObject config) {
        if (config == null) {
            return;
        }
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, config.opt(key));
        }
    }
}
