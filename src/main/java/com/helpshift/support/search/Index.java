/*
 * Maps each indexed string to its entry, and lookup matches the key exactly.
 */
package com.helpshift.support.search;

import java.util.Map;

/**
 * The committed search index: an entry per indexed term or prefix.
 */
public final class Index {
    private final Map<String, IndexEntry> entries;

    public Index(Map<String, IndexEntry> entries) {
        // The map is kept as given, not copied.
        this.entries = entries;
    }

    /**
     * Null when the term is not indexed.
     */
    public final IndexEntry lookup(String term) {
        // No case folding happens here, so the term must be passed in the form it was indexed in.
        return entries.get(term);
    }
}
