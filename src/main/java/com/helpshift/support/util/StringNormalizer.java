/*
 * Characters are mapped to plain forms through a static table built once from a JSON asset. load
 * inverts the asset's plain-to-variants lists into a variant-to-plain map. normalize loads the
 * table on demand and rewrites a string one code point at a time. unload drops the table, so the
 * next normalize reads the asset again.
 */
package com.helpshift.support.util;

import android.content.Context;

import com.helpshift.util.ContextProvider;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replaces accented and special characters by their plain form (é by e, ß by ss), keeping case.
 * The table is the CharacterMap read from the asset helpshift/characters.json (plain form to its
 * variants); it is loaded on first use and can be unloaded to free it.
 */
public final class StringNormalizer {
    private static final String ASSET = "helpshift/characters.json";

    /**
     * Variant character to its plain form; null while not loaded.
     */
    private static Map<String, String> replacements;

    public static synchronized boolean isLoaded() {
        return replacements != null;
    }

    /**
     * Reads the table; when it cannot be read, normalize leaves strings as they are.
     */
    public static synchronized void load() {
        if (replacements != null) {
            return;
        }
        // With no context set, the empty table is still stored, so normalize changes nothing and
        // no later call reloads until unload.
        Map<String, String> table = new HashMap<String, String>();
        Context context = ContextProvider.getContext();
        if (context != null) {
            try {
                CharacterMap map = new CharacterMap(new JSONObject(readAsset(context)));
                for (Map.Entry<String, List<String>> entry : map.characters.entrySet()) {
                    for (String variant : entry.getValue()) {
                        // A variant listed under two plain forms keeps the one put last.
                        table.put(variant, entry.getKey());
                    }
                }
            } catch (IOException e) {
                // A partly filled table is cleared, so a failed read applies no replacements at
                // all.
                table.clear();
            } catch (JSONException e) {
                table.clear();
            }
        }
        replacements = table;
    }

    public static synchronized void unload() {
        replacements = null;
    }

    public static String normalize(String text) {
        if (text == null) {
            return null;
        }
        Map<String, String> table;
        synchronized (StringNormalizer.class) {
            if (replacements == null) {
                load();
            }
            // This call keeps its local reference, so an unload during the loop below does not
            // affect it.
            table = replacements;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            // Working per code point keeps a surrogate pair, such as an emoji, together as one
            // lookup key. For "Café" the keys are C, a, f and é, and é becomes e.
            int codePoint = text.codePointAt(i);
            String ch = new String(Character.toChars(codePoint));
            String replacement = table.get(ch);
            // A replacement may be longer than the character it replaces (ß to ss), so the
            // builder's capacity is only a starting size.
            result.append(replacement != null ? replacement : ch);
            i += Character.charCount(codePoint);
        }
        return result.toString();
    }

    private static String readAsset(Context context) throws IOException {
        InputStream input = context.getAssets().open(ASSET);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // Decoding happens only after the whole asset is read, so a multi-byte UTF-8 character
            // split across two 4096-byte reads stays intact.
            return bytes.toString("UTF-8");
        } finally {
            input.close();
        }
    }
}
