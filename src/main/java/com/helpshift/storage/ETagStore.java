/*
 * Keeps the ETag last received for each request path in a map, filled once from the "etags" JSON
 * string in the settings.
 */
package com.helpshift.storage;

import com.helpshift.app.Settings2;
import com.helpshift.util.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * The ETags of earlier GET replies, keyed by request path.
 */
public final class ETagStore {
    /**
     * Public and mutable, so any change is seen by every reader; this class never writes the map
     * back to the settings.
     */
    public final Map<String, String> tags = new HashMap<>();

    /**
     * Reads the stored JSON object of path to tag; a missing or broken one leaves the map empty.
     */
    public ETagStore(Settings2 settings) {
        tags.putAll(JsonUtils.toStringMap(settings.getString("etags")));
    }
}
