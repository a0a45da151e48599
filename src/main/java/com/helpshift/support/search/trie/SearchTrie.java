/*
 * Builds an Index from a trie of terms. commit walks the trie depth first, keeping the path from
 * the root in one StringBuilder, and turns every terminal node with postings into an entry keyed
 * by that path. The finished map is published in one step, so readers see either the old index or
 * the complete new one.
 */
package com.helpshift.support.search.trie;

import com.helpshift.support.search.Index;
import com.helpshift.support.search.IndexEntry;
import com.helpshift.support.search.storage.IndexProvider;

import java.util.HashMap;
import java.util.Map;

/**
 * The terms of a set of documents as a trie. commit() turns it into the Index that search reads.
 */
public final class SearchTrie {
    /**
     * The root's character is never appended, so keys start at its children.
     */
    public final TrieNode root = new TrieNode('\0');
    private final int numDocs;

    public SearchTrie(int numDocs) {
        this.numDocs = numDocs;
    }

    /**
     * Makes an entry for every terminal node and publishes the index. A document's score for a
     * term is its summed weight times the term's inverse document frequency, log(1 + N / df).
     */
    public final void commit() {
        Map<String, IndexEntry> entries = new HashMap<String, IndexEntry>();
        collect(root, new StringBuilder(), entries);
        IndexProvider.IndexHolder.set(new Index(entries));
    }

    private void collect(TrieNode node, StringBuilder prefix, Map<String, IndexEntry> entries) {
        for (TrieNode child : node.children) {
            prefix.append(child.ch);
            if (child.terminal && !child.weights.isEmpty()) {
                // Example: numDocs 10 and a term found in 2 documents give log(1 + 5), about 1.79,
                // so a weight of 3 scores about 5.38. Nodes without postings are skipped, so df is
                // never 0, and numDocs 0 makes every score 0.
                double idf = Math.log(1.0 + (double) numDocs / child.weights.size());
                Map<Integer, Double> scores = new HashMap<Integer, Double>();
                for (Map.Entry<Integer, Integer> posting : child.weights.entrySet()) {
                    scores.put(posting.getKey(), posting.getValue() * idf);
                }
                entries.put(prefix.toString(), new IndexEntry(strongestType(child), scores));
            }
            collect(child, prefix, entries);
            // Removes the character added for this child, so the builder holds the parent's path
            // again before the next sibling.
            prefix.setLength(prefix.length() - 1);
        }
    }

    /**
     * The field type that gave the node the most weight.
     */
    private static int strongestType(TrieNode node) {
        int type = 0;
        // MIN_VALUE lets the first entry win; on a tie the earlier entry in iteration order stays,
        // and with no entries the type is 0.
        int best = Integer.MIN_VALUE;
        for (Map.Entry<Integer, Integer> entry : node.typeWeights.entrySet()) {
            if (entry.getValue() > best) {
                best = entry.getValue();
                type = entry.getKey();
            }
        }
        return type;
    }
}
