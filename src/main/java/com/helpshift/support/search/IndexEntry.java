/*
 * Holds one term's field type and its per-document scores, which search ranks by.
 */
package com.helpshift.support.search;

import java.util.Map;

/**
 * The postings of one term: its field type and a score per document index.
 */
public final class IndexEntry {
    private final int type;
    private final Map<Integer, Double> scores;

    public IndexEntry(int type, Map<Integer, Double> scores) {
        this.type = type;
        this.scores = scores;
    }

    public final int getType() {
        return type;
    }

    public final Map<Integer, Double> getScores() {
        // Keys are document positions as numbered when the trie was built; this is the map that
        // was given, not a copy.
        return scores;
    }
}
