/*
 * Contract for a key/value pair that renders as text or JSON.
 */
package com.helpshift.i.entry;

import org.json.JSONObject;

public interface KeyValueEntry {
    String describe();
    JSONObject toJson();
}
