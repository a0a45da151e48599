/*
 * Key/value entry holding a Map, described as compact JSON text and exported as a one-field JSON
 * object holding the map's toString text.
 */
package com.helpshift.i.entry;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class MapKeyValueEntry implements KeyValueEntry {
    private String key;
    private Map value;

    MapKeyValueEntry(String key, Map value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final String describe() {
        String result;
        // Concatenating a null map yields the word null, e.g. key "tags" gives "tags : null".
        if (value == null) {
            result = key + " : " + value;
        } else {
            JSONObject object = new JSONObject(this.value);
            result = key + " : " + object.toString();
        }
        return result;
    }

    @Override
    public final JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // The value is stored as a plain string, not nested JSON; a null map becomes "".
            result.put(key, value == null ? "" : value.toString());
        } catch (JSONException ignored) {
        }
        return result;
    }
}
