/*
 * Synonyms are looked up in a map that is read once, on the first lookup that finds a context.
 */
package com.helpshift.support.synonyms;

import com.helpshift.app.AppContext;
import com.helpshift.util.ContextProvider;
import com.helpshift.util.JsonUtils;

import java.util.Map;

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
            // Nothing is cached when there is no context, so the next lookup tries to read again.
            if (ContextProvider.getContext() == null) {
                return null;
            }
            // toStringMap never returns null, so from here on the map stays set, even when the
            // setting is missing or broken.
            synonyms = read();
        }
        return synonyms.get(word);
    }

    private static Map<String, String> read() {
        return JsonUtils.toStringMap(AppContext.AppContextHolder.getInstance().instance.getString("synonyms"));
    }
}
