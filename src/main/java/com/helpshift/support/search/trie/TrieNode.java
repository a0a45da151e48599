/*
 * Search terms are kept in a trie of these nodes. addPosting adds to earlier totals rather than
 * replacing them: one total per document index and one per field type. Children sit in a plain
 * list, and terminal is set by whoever builds the trie.
 */
package com.helpshift.support.search.trie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One character of the term trie. A terminal node ends an indexed term (or prefix) and holds its
 * postings: the summed weight per document, and the weight per field type.
 */
public final class TrieNode {
    public final char ch;
    public final List<TrieNode> children = new ArrayList<TrieNode>();
    public boolean terminal;
    final Map<Integer, Integer> weights = new HashMap<Integer, Integer>();
    final Map<Integer, Integer> typeWeights = new HashMap<Integer, Integer>();

    public TrieNode(char ch) {
        this.ch = ch;
    }

    /**
     * For example, addPosting(4, 3, 1) then addPosting(4, 2, 2) leaves weights {4=5} and
     * typeWeights {1=3, 2=2}.
     */
    public final void addPosting(int docIndex, int weight, int type) {
        Integer sum = weights.get(docIndex);
        weights.put(docIndex, sum == null ? weight : sum + weight);
        Integer typeSum = typeWeights.get(type);
        typeWeights.put(type, typeSum == null ? weight : typeSum + weight);
    }
}
