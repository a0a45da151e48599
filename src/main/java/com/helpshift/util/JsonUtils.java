/*
 * Converts org.json values into plain Java lists and string maps.
 */
package com.helpshift.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
    /**
     * Reads every element as a string, in order.
     */
    public static List<String> toStringList(JSONArray array) throws JSONException {
        // The list is sized to the array length, so it never resizes while being filled.
        List<String> result = new ArrayList<String>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(array.getString(i));
        }
        return result;
    }

    /**
     * Reads a stored JSON object of string values; null, a missing or a broken one gives an empty map.
     */
    public static Map<String, String> toStringMap(String stored) {
        Map<String, String> result = new HashMap<String, String>();
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Keys arrive in the JSONObject's own order, which the HashMap does not keep.
                    result.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                // The conversion is all or nothing: an exception part way clears the entries
                // already read. So "{"a":"b"}" gives {a=b}, but text that is not JSON gives {}.
                result.clear();
            }
        }
        return result;
    }
}
