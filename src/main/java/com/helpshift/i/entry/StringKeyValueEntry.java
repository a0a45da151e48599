/*
 * Key/value entry holding a string value; a null value becomes an empty string in both the text
 * description and the one-field JSON object.
 */
package com.helpshift.i.entry;

import org.json.JSONException;
import org.json.JSONObject;

final class StringKeyValueEntry implements KeyValueEntry {
    private String key;
    private String value;

    StringKeyValueEntry(String key, String value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public final String describe() {
        return key + " : " + (value == null ? "" : value.toString());
    }

    @Override
    public final JSONObject toJson() {
        JSONObject result = new JSONObject();
        try {
            // A JSONException from put is swallowed, so the caller then gets an empty object.
            result.put(key, value == null ? "" : value.toString());
        } catch (JSONException ignored) {
        }
        return result;
    }
}
