package com.helpshift.support.synonyms;

import com.helpshift.app.AppContext;
import com.helpshift.util.ContextProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search synonyms from the help centre settings ("synonyms": a JSON object of word to synonym),
 * read on first lookup.
 */
public final class SynonymMap {
    private Map<String, String> synonyms;

    /**
     * Null when the word has no synonym.
     */
    public final synchronized String getSynonym(String word) {
        if (synonyms == null) {
            if (ContextProvider.getContext() == null) {
                return null;
            }
            synonyms = read();
        }
        return synonyms.get(word);
    }

    private static Map<String, String> read() {
        Map<String, String> result = new HashMap<String, String>();
        String stored = AppContext.AppContextHolder.getInstance().instance.getString("synonyms");
        if (stored != null) {
            try {
                JSONObject json = new JSONObject(stored);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    result.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                result.clear();
            }
        }
        return result;
    }
}
