package com.helpshift.storage;

import com.helpshift.app.Settings2;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The ETags of earlier GET replies, keyed by request path.
 */
public final class ETagStore {
    public final Map<String, String> tags = new HashMap<>();

    /**
     * Reads the stored JSON object of path to tag; a missing or broken one leaves the map empty.
     */
    public ETagStore(Settings2 settings) {
        String stored = settings.getString("etags");
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    tags.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                tags.clear();
            }
        }
    }
}
