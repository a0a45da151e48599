package com.helpshift.i.entry;

import java.util.Map;

/**
 * This class used to create proper instances of Entries
 */
public final class KeyValueEntries {
    /**
     * The value's static type picks the entry class, so a bare null literal here is ambiguous and
     * will not compile.
     */
    public static KeyValueEntry createEntry(String key, String value) {
        return new StringKeyValueEntry(key, value);
    }

    public static KeyValueEntry createEntry(String key, Map value) {
        return new MapKeyValueEntry(key, value);
    }
}
