/*
 * Builds a map from each key of a JSON object to that key's array, converted to a list of strings.
 */
package com.helpshift.support.util;

import com.helpshift.util.HSLogger;
import com.helpshift.util.JsonUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CharacterMap {

    private static final String TAG = CharacterMap.class.getSimpleName();

    Map<String, List<String>> characters;

    public CharacterMap(JSONObject charactersJson) {
        Iterator<String> keysIterator;
        try {
            // The map is created before anything is parsed, so it is never null. If a key's value
            // is not an array, the JSONException stops the loop and the map keeps only the entries
            // added before it, with the error logged.
            characters = new HashMap<String, List<String>>();
            keysIterator = charactersJson.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                List<String> charactersList = JsonUtils.toStringList(charactersJson.getJSONArray(key));
                characters.put(key, charactersList);
            }
        } catch (JSONException e) {
            HSLogger.error(TAG, "HSCharacters constructor error : " + e.getMessage(), null, null);
        }
    }
}
