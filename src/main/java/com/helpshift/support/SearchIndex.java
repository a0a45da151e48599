/*
 * Builds and queries a full-text index over help sections (SearchResult title, body and reference
 * titles) plus a letter-keyed map of title terms for typo-tolerant lookup. buildIndex normalizes
 * and tokenizes each section, fills the letter map, and feeds terms and their synonyms into a
 * SearchTrie with per-type weights before committing it. search expands the query with synonyms,
 * looks the terms up in the index from IndexProvider, and ranks sections by summed weighted
 * postings. fuzzySearch compares query terms with title terms filed under the same or a nearby
 * keyboard letter, using an edit-distance similarity. Field types are plain ints: indexSections
 * sets 20 for title, 30 for reference title and 10 for body, expandSynonyms sets 50 for synonyms,
 * and termWeight weighs 40 by length.
 */
package com.helpshift.support;

import android.text.Html;

import com.helpshift.support.models.ItemRef;
import com.helpshift.support.models.ScoredTerm;
import com.helpshift.support.models.SectionIndex;
import com.helpshift.support.search.Index;
import com.helpshift.support.search.IndexEntry;
import com.helpshift.support.search.storage.IndexProvider;
import com.helpshift.support.search.trie.SearchTrie;
import com.helpshift.support.search.trie.TrieNode;
import com.helpshift.support.synonyms.SynonymMap;
import com.helpshift.support.util.StringNormalizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SearchIndex {

    /**
     * Built on the first fuzzySearch term and dropped by reset; it maps each lowercase letter to
     * letters treated as near it, so a mistyped first letter still reaches candidate keys.
     */
    private static HashMap<String, String[]> keyboardNeighbours;

    //Synonyms Map
    private static SynonymMap synonyms = new SynonymMap();

    // Search Regex Pattern, matches terms containing alphanumeric chars
    private static final Pattern alnumPattern = Pattern.compile("[a-zA-Z0-9]+");

    /**
     * True while buildIndex runs; the other static methods check it rather than locking, so a
     * second build returns null and reset defers unloading.
     */
    private static boolean searching = false;

    /**
     * Set when a reset arrives during a build or when buildIndex had to load the normalizer
     * itself; buildIndex calls reset after finishing, which then unloads the normalizer because
     * searching is false by then.
     */
    private static boolean resetPending = false;

    /**
     * Loads the normalizer data on a daemon thread so it cannot keep the process alive; skipped
     * while a build runs, since buildIndex loads it itself when needed.
     */
    public static void init() {
        if (!searching) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    StringNormalizer.load();
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * While a build is in progress the unload is deferred to the end of buildIndex;
     * keyboardNeighbours is cleared in both cases and rebuilt on the next fuzzySearch.
     */
    public static void reset() {
        if (!searching) {
            StringNormalizer.unload();
        } else {
            resetPending = true;
        }
        keyboardNeighbours = null;
    }

    /**
     *  Split string into terms longer than two characters.
     */
    private static ArrayList<String> tokenize(String normalizedStr) {

        // Terms are maximal runs of ASCII letters and digits; for example, "how to log-in 2fa"
        // gives "how", "log" and "2fa", while "to" and "in" are dropped.
        ArrayList<String> terms = new ArrayList<String>();
        Matcher m = alnumPattern.matcher(normalizedStr);

        String term;
        while (m.find()) {
            term = m.group(0);
            if (term.length() > 2) {
                terms.add(term);
            }
        }
        return terms;
    }

    /**
     *  Split string into terms.
     */
    private static ArrayList<String> tokenizeQuery(String normalizedStr) {

        // Unlike tokenize, this keeps short terms in longer queries: "go to" gives "go" and "to".
        // A query of "ok" yields nothing, because every term in a string of at most two characters
        // is itself at most two characters long.
        ArrayList<String> terms = new ArrayList<String>();
        Matcher m = alnumPattern.matcher(normalizedStr);

        String term;
        while (m.find()) {
            term = m.group(0);
            //Short terms are dropped only when the whole string is short
            if (term.length() > 2 || normalizedStr.length() > 2) {
                terms.add(term);
            }
        }
        return terms;
    }


    /**
     *  Get all synonyms of a provided term and score them accordingly.
     */
    private static ArrayList<ScoredTerm> expandSynonyms(String term, int fieldType) {

        //Use a HashSet so that no duplicates are added
        HashSet<ScoredTerm> termsSet = new HashSet<ScoredTerm>();

        //Add the word itself
        termsSet.add(new ScoredTerm(term, fieldType));

        //Add other synonyms, if any
        String synonym = synonyms.getSynonym(term);
        // The synonym is tagged 50 whatever fieldType the term had, so in search original query
        // terms carry 10 and their synonyms 50.
        if (synonym != null) {
            synonym = synonym.toLowerCase();
            termsSet.add(new ScoredTerm(synonym, 50));
        }

        //Convert back from a Set to ArrayList
        ArrayList<ScoredTerm> terms = new ArrayList<ScoredTerm>(termsSet);
        return terms;
    }


    /**
     *  Strip tags and get normalized query.
     */
    private static String normalize(String text) {
        // Tags are removed by regex before Html.fromHtml decodes entities, so "<b>A&amp;B</b>"
        // becomes "a&b" before StringNormalizer runs.
        text = text.replaceAll("<[^<>]+>", "");
        String query = Html.fromHtml(text).toString().toLowerCase();
        query = StringNormalizer.normalize(query);
        return query;
    }

    /**
     * Length 1 gives 5 whatever the type. Otherwise type 40 weighs by length (a 6-character term
     * gets 6), title 300, reference title 150, body 30, and synonyms and unknown types 1. The same
     * weights serve as index postings and as the query-side multiplier in search.
     */
    private static int termWeight(int length, int type) {
        int weight;
        if (length == 1) {
            weight = 5;
        } else if (40 == type) {
            weight = length;
        } else if (10 == type) {
            weight = 30;
        } else if (50 == type) {
            weight = 1;
        } else if (20 == type) {
            weight = 300;
        } else if (30 == type) {
            weight = 150;
        } else {
            weight = 1;
        }
        return weight;
    }


    /**
     * For each token and its synonyms, walks the trie from the root one character at a time,
     * reusing a child with the same character or appending a new one, and places a posting for
     * docIndex on the node of the complete term; terms over 50 characters are skipped.
     */
    private static void indexTokens(SearchTrie terms, List<String> tokens, int fieldType, int docIndex) {

        for (String token : tokens) {
            ArrayList<ScoredTerm> termsToIndex = expandSynonyms(token, fieldType);

            for (ScoredTerm t : termsToIndex) {
                String term = t.text;
                int type = t.type;
                if (term != null && 50 >= term.length()) {
                    int l = term.length();
                    TrieNode node = terms.root;
                    for (int i = 0; i < l; i++) {
                        char c = term.charAt(i);
                        TrieNode child = null;
                        if (node.children != null) {
                            for (TrieNode cn : node.children) {
                                if (cn.ch == c) {
                                    child = cn;
                                    break;
                                }
                            }
                        }
                        if (child == null) {
                            child = new TrieNode(c);
                            node.children.add(child);
                        }

                        //Synonyms are not indexed at every character of the term
                        if (50 != type) {
                            // Non-synonym terms also get postings on prefix nodes: i runs from 2
                            // to 9, so prefixes of 3 to 10 characters, other than the full term,
                            // are marked terminal with a weight scaled by i/l. For title term
                            // "account" (l=7), "acc" gets 300*2/7 = 85 with integer division, up
                            // to "accoun" with 300*5/7 = 214.
                            if (i > 1 && i < 10) {
                                if (i + 1 != l) {
                                    child.terminal = true;
                                    child.addPosting(docIndex, termWeight(i, type) * i / l, type);
                                }
                            }
                        }
                        node = child;
                    }
                    node.terminal = true;
                    // The complete term gets the full weight, e.g. 300 for a title term.
                    node.addPosting(docIndex, termWeight(l, type), type);
                }
            }
        }
    }


    /**
     * Fills both the trie (through indexSections) and a SectionIndex of title terms keyed by
     * letter. Section positions in the list are the document ids, stored as strings in refData and
     * as ints in the trie, and search and fuzzySearch return those positions as "f".
     */
    public static SectionIndex buildIndex(ArrayList<SearchResult> sections) {

        //Return null while an index is already being built
        if (searching) return null;

        // If the normalizer was not loaded it is loaded synchronously here, and resetPending makes
        // the end of the build unload it again.
        if (!StringNormalizer.isLoaded()) {
            StringNormalizer.load();
            resetPending = true;
        }

        searching = true;

        //Title terms keyed by their first and second characters
        Map<String, List<ItemRef>> refData = new HashMap<String, List<ItemRef>>();

        for (int i = 0; i < sections.size(); i++) {
            SearchResult sr = sections.get(i);

            String normalizedStr = normalize(sr.title);
            ArrayList<String> titleTerms = tokenize(normalizedStr);

            for (String title : titleTerms) {
                title = title.toLowerCase();
                // Only title terms longer than 3 characters enter refData; "login" in section 2 is
                // stored as ItemRef("login", "2") under both "l" and "o", so one letter's list
                // holds terms starting with it or having it second.
                if (title.length() > 3) {
                    ItemRef item = new ItemRef(title, String.valueOf(i));

                    //Index first and second character of each term, to filter space when searching
                    String key = title.substring(0, 1);
                    List<ItemRef> fqns = refData.get(key);
                    if (fqns == null)
                        fqns = new ArrayList<ItemRef>();
                    fqns.add(item);
                    refData.put(key, fqns);

                    key = title.substring(1, 2);
                    fqns = refData.get(key);
                    if (fqns == null)
                        fqns = new ArrayList<ItemRef>();
                    fqns.add(item);
                    refData.put(key, fqns);
                }
            }
        }

        indexSections(sections);

        SectionIndex sectionIndex = new SectionIndex(refData);
        searching = false;

        // reset now sees searching false, so it unloads the normalizer immediately.
        if (resetPending) {
            reset();
            resetPending = false;
        }

        return sectionIndex;
    }


    /**
     * ALL keeps every term, TITLE keeps only type 50 terms, and BODY keeps types 10 and 40. With
     * the tagging used in search, TITLE keeps just synonyms and BODY just the original query
     * terms; any other filter value drops everything.
     */
    private static ArrayList<ScoredTerm> filterTerms(ArrayList<ScoredTerm> terms, int filterType) {
        ArrayList<ScoredTerm> filteredTerms = new ArrayList<ScoredTerm>();
        for (ScoredTerm t : terms) {
            int type = t.type;
            if (filterType == (FilterType.ALL)) {
                filteredTerms.add(t);
            } else if ((filterType == (FilterType.TITLE)) && (50 == type)) {
                filteredTerms.add(t);
            } else if ((filterType == (FilterType.BODY)) && ((10 == type) || (40 == type))) {
                filteredTerms.add(t);
            }
        }
        return filteredTerms;
    }

    /**
     * Search for a query within the index
     *
     * @param inputQuery The input query string
     * @param filterType filter results based on Title/body
     * @return Maps of a matched section ("f") and its matched terms ("t")
     */
    public static ArrayList<HashMap> search(String inputQuery, int filterType) {
        Index index;
        HashMap<String, Double> scores = new HashMap<String, Double>();
        HashSet<String> setWinner = null;
        HashMap<String, ArrayList<String>> matchedTerms = new HashMap<String, ArrayList<String>>();

        // The query goes through the same normalize as indexed text, so terms compare on equal
        // footing.
        String normalizedQuery = normalize(inputQuery);

        ArrayList<String> queryTerms = tokenizeQuery(normalizedQuery);
        ArrayList<ScoredTerm> expandedTerms = new ArrayList<ScoredTerm>();

        for (String term : queryTerms) {
            //Collect Synonyms to be queried from the index
            expandedTerms.addAll(expandSynonyms(term, 10));
        }

        //Filter expanded query terms by type
        expandedTerms = filterTerms(expandedTerms, filterType);

        index = IndexProvider.IndexHolder.get();
        if (index != null) {
            for (ScoredTerm term : expandedTerms) {

                String normalizedTerm = term.text;
                int postingType = term.type;

                IndexEntry entry = index.lookup(normalizedTerm);
                if (entry != null) {

                    //Relevant if neither type is a synonym, or both types are the same
                    boolean relevantTerm = (50 != entry.getType() && 50 != postingType) || entry.getType() == postingType;
                    // So a synonym query term only matches type 50 entries, and an original query
                    // term only matches entries of other types.
                    if (relevantTerm) {
                        Map<Integer, Double> postings = entry.getScores();

                        //Key the scores by the doc index as a string
                        Map<String, Double> sectionScores = new HashMap<String, Double>();
                        // Doc ids become strings to match the "f" values returned by this class.
                        for (Integer docIndex : postings.keySet()) {
                            sectionScores.put(String.valueOf(docIndex), postings.get(docIndex));
                        }

                        if (sectionScores.keySet().size() > 0) {

                            //Add query term to the corresponding documents in which it occured
                            for (String section : sectionScores.keySet()) {
                                // Add the term to matchedTerms for that section
                                ArrayList<String> terms = matchedTerms.get(section);
                                if (terms == null) terms = new ArrayList<String>();
                                if (normalizedTerm.length() > 0) terms.add(normalizedTerm);
                                matchedTerms.put(section, terms);

                                //Here we add the query term's contribution to each document score

                                //Posting contains an impact corresponding to each section
                                Double s1 = sectionScores.get(section);
                                //Old score corresponding to the section
                                Double s2 = scores.get(section);
                                //Relevance for the current term, relevant for the current search
                                Double s3 = s1 * termWeight(normalizedTerm.length(), postingType);
                                if (s2 != null) {
                                    scores.put(section, s2 + s3);
                                } else {
                                    scores.put(section, s3);
                                }
                            }

                            //Add the sections matched by the current term to the winners
                            HashSet<String> setCurrent = new HashSet<String>();
                            setCurrent.addAll(sectionScores.keySet());

                            //If this is the first term to match sections
                            //consider the current set as the winner for now.
                            if ((setWinner == null || setWinner.isEmpty())) {
                                setWinner = new HashSet<String>(setCurrent);
                            } else {
                                //Otherwise OR this set and the set for previous terms
                                setWinner.addAll(setCurrent);
                            }
                        }
                    }
                }
            }
        }

        boolean consensus = false;

        ArrayList<HashMap> result;
        // Every matching term adds to both scores and setWinner, so setWinner is empty only when
        // nothing matched; scores is then empty too, and the fallback branch returns an empty
        // list.
        if (setWinner == null || setWinner.isEmpty()) {
            consensus = false;
        } else {
            consensus = true;
        }

        if (consensus) {

            // Rank the winner sections by their accumulated scores

            if (setWinner.size() == 1) {
                //Bypassing sort for a single winner
                HashMap<String, Object> res = new HashMap<String, Object>();
                result = new ArrayList<HashMap>();
                // A single winner is returned without consulting its score.
                String f = setWinner.iterator().next();
                res.put("f", f);
                res.put("t", matchedTerms.get(f));
                result.add(res);
            } else {
                HashMap<String, Double> resultScores = new HashMap<String, Double>();
                for (String section : setWinner) {
                    //Get the score for the current result
                    resultScores.put(section, scores.get(section));
                }

                ScoreComparator scoreComparer = new ScoreComparator(resultScores);
                // Iteration order of the TreeMap is whatever ScoreComparator defines over
                // resultScores.
                TreeMap<String, Double> sortedScores = new TreeMap<String, Double>(scoreComparer);
                sortedScores.putAll(resultScores);

                result = toResultList(sortedScores, matchedTerms);
            }
        } else {
            // No winner sections, rank all scored sections
            ScoreComparator scoreComparer = new ScoreComparator(scores);

            TreeMap<String, Double> sortedScores = new TreeMap<String, Double>(scoreComparer);
            sortedScores.putAll(scores);

            result = toResultList(sortedScores, matchedTerms);
        }

        return result;
    }

    /**
     * Each ranked section becomes a map with "f" (the section position as a string) and "t" (its
     * matched terms), in the TreeMap's order.
     */
    private static ArrayList<HashMap> toResultList(TreeMap<String, Double> sortedScores, HashMap<String, ArrayList<String>> matchedTerms) {
        ArrayList<HashMap> result = new ArrayList<HashMap>();
        for (String section : sortedScores.keySet()) {
            HashMap r = new HashMap();
            r.put("f", section);
            r.put("t", matchedTerms.get(section));
            result.add(r);
        }
        return result;
    }

    /**
     * Boost factor for a field type.
     */
    public static int getBoost(int fieldType) {
        // Title (20) gives 5, reference title (30) gives 3, and all else 1, on a scale separate
        // from termWeight.
        if (fieldType == 20)
            return 5;
        else if (fieldType == 30)
            return 3;
        else return 1;
    }

    /**
     * Build the search index for a set of documents
     *
     * @param sections A list of sections to index
     */
    private static void indexSections(ArrayList<SearchResult> sections) {
        // For each section, title tokens are indexed as 20, tokens from all reference titles as
        // 30, and body tokens as 10, all under docIndex i; commit is called once, after every
        // section has been added.
        int numDocs = sections.size();
        int type;

        SearchTrie terms = new SearchTrie(numDocs);

        //For each document in the corpus
        for (int i = 0; i < numDocs; i++) {
            SearchResult sr = sections.get(i);
            String title = sr.title;
            String content = sr.body;
            List<String> refTitles = sr.getRefTitles();

            String normalizedStr = normalize(title);
            ArrayList<String> tokens = tokenize(normalizedStr);

            //Index Terms that occur in the title
            type = 20;
            indexTokens(terms, tokens, type, i);

            ArrayList<String> refTokens = new ArrayList<String>();
            for (String refTitle : refTitles) {
                // Reference titles are normalized like the title and the body.
                refTokens.addAll(tokenize(normalize(refTitle)));
            }

            //Index terms that occur in the reference titles
            type = 30;
            indexTokens(terms, refTokens, type, i);

            normalizedStr = normalize(content);
            tokens = tokenize(normalizedStr);

            type = 10;
            indexTokens(terms, tokens, type, i);
        }

        terms.commit();
    }

    /**
     * Returns one map per section with a title term similar to some query term, holding "f" (the
     * section position) and "t" (the matched title terms). Null sectionData gives an empty list,
     * and query terms of 1 to 2 characters are ignored because tokenize drops them.
     */
    public static ArrayList<HashMap> fuzzySearch(String name, Map<String, List<ItemRef>> sectionData) {
        ArrayList<HashMap> matchedKeys = new ArrayList<HashMap>();

        if (sectionData != null) {
            HashMap<String, ArrayList<String>> mtermSet = new HashMap<String, ArrayList<String>>();

            String normalizedName = normalize(name);
            ArrayList<String> terms = tokenize(normalizedName);

            for (String term : terms) {
                //Indexed the first two chars of all sections
                String firstChar = term.substring(0, 1);

                if (keyboardNeighbours == null) {
                    keyboardNeighbours = new HashMap<String, String[]>();
                    keyboardNeighbours.put("a", new String[]{"q", "w", "s", "z"});
                    keyboardNeighbours.put("b", new String[]{"v", "h", "n"});
                    keyboardNeighbours.put("c", new String[]{"x", "f", "v"});
                    keyboardNeighbours.put("d", new String[]{"s", "z", "x"});
                    keyboardNeighbours.put("e", new String[]{"w", "s", "d", "r"});
                    keyboardNeighbours.put("f", new String[]{"d", "g", "c", "x"});
                    keyboardNeighbours.put("g", new String[]{"h", "f", "v", "b"});
                    keyboardNeighbours.put("h", new String[]{"g", "j", "b", "n"});
                    keyboardNeighbours.put("i", new String[]{"u", "o", "k", "j"});
                    keyboardNeighbours.put("j", new String[]{"m", "n", "h", "k"});
                    keyboardNeighbours.put("k", new String[]{"j", "l", "m"});
                    keyboardNeighbours.put("l", new String[]{"k", "p", "m"});
                    keyboardNeighbours.put("m", new String[]{"n", "b", "l"});
                    keyboardNeighbours.put("n", new String[]{"b", "j", "m"});
                    keyboardNeighbours.put("o", new String[]{"l", "k", "p"});
                    keyboardNeighbours.put("p", new String[]{"l", "o"});
                    keyboardNeighbours.put("q", new String[]{"w", "a"});
                    keyboardNeighbours.put("r", new String[]{"s", "d", "e", "f"});
                    keyboardNeighbours.put("s", new String[]{"a", "z", "d"});
                    keyboardNeighbours.put("t", new String[]{"r", "f", "g", "y"});
                    keyboardNeighbours.put("u", new String[]{"j", "h", "i", "y"});
                    keyboardNeighbours.put("v", new String[]{"c", "g", "b"});
                    keyboardNeighbours.put("w", new String[]{"q", "a", "s"});
                    keyboardNeighbours.put("x", new String[]{"z", "s", "c"});
                    keyboardNeighbours.put("y", new String[]{"g", "h", "t", "u"});
                    keyboardNeighbours.put("z", new String[]{"a", "s", "x"});
                }

                HashMap<String, String[]> nearByKeys = keyboardNeighbours;
                List<String> neighbouringKeys;
                // Digits and other keys with no entry have no neighbours and are looked up only
                // under themselves.
                if (nearByKeys != null && nearByKeys.containsKey(firstChar)) {
                    neighbouringKeys = Arrays.asList(nearByKeys.get(firstChar));

                } else {
                    neighbouringKeys = new ArrayList<String>();
                }

                List<String> possibleKeys = new ArrayList<String>(neighbouringKeys);
                possibleKeys.add(firstChar);

                //For each possible key for the term's prefix
                for (String key : possibleKeys) {
                    //List of matched sections
                    ArrayList<ItemRef> mFqns = (ArrayList<ItemRef>) sectionData.get(key);
                    if (mFqns != null) {
                        for (ItemRef fqn : mFqns) {
                            String ladder = fqn.key;
                            float dist = similarity(ladder, term);
                            // "acount" against "account" has distance 1 and a denominator of 8,
                            // giving 0.875 and a match; "hello" against "help" gives 1 - 2/6,
                            // about 0.67, and no match.
                            if (dist > 0.7) {
                                String matchedSection = fqn.value;

                                //Update section hash
                                ArrayList<String> score = mtermSet.get(matchedSection);
                                if (score == null) score = new ArrayList<String>();
                                // A title term is appended each time it matches, for example when
                                // it is filed under two looked-up letters or matched by several
                                // query terms, so "t" may hold repeats.
                                score.add(ladder);
                                mtermSet.put(matchedSection, score);
                            }
                        }
                    }
                }
            }

            //Collect the matched terms of each section
            for (String match : mtermSet.keySet()) {
                HashMap<String, Object> r = new HashMap<String, Object>();
                r.put("f", match);
                r.put("t", mtermSet.get(match));
                matchedKeys.add(r);
            }
        }

        return matchedKeys;
    }


    /**
     * Similarity of two strings derived from their edit distance, counting transpositions
     *
     * @param s1 string 1
     * @param s2 string 2
     * @return similarity score, 0 if either string is empty
     */
    private static float similarity(String s1, String s2) {
        //Input strings
        String ss1 = s1.trim();
        String ss2 = s2.trim();
        String s = ss1.toLowerCase();
        String t = ss2.toLowerCase();

        int m = s.length();
        int n = t.length();

        if (m == 0 || n == 0) {
            return 0;
        }

        //Dynamic Table [(m + 1) * (n + 1)]
        int[] d = new int[(m + 1) * (n + 1)];

        //Initialisation
        for (int i = 0; i < (m + 1); i++) {
            d[i] = i;
        }
        for (int j = 0; j < (n + 1); j++) {
            d[j * (m + 1)] = j;
        }

        for (int i = 1; i < (m + 1); i++) {
            for (int j = 1; j < (n + 1); j++) {
                int s_i = s.charAt(i - 1);
                int t_j = t.charAt(j - 1);
                int cost = (s_i == t_j) ? 0 : 1;

                int index = j * (m + 1) + i;
                // Each cell takes the cheapest of a deletion, an insertion, or a substitution,
                // which costs 0 when the characters match.
                int value = Math.min(Math.min(d[(j - 1) * (m + 1) + i] + 1,
                        d[j * (m + 1) + i - 1] + 1),
                        d[(j - 1) * (m + 1) + i - 1] + cost);
                d[index] = value;

                //Transpositions
                if (i > 1 && j > 1 && s.charAt(i - 1) == t.charAt(j - 2) && s.charAt(i - 2) == t.charAt(j - 1)) {
                    index = j * (m + 1) + i;
                    value = Math.min(d[index],
                            d[(j - 2) * (m + 1) + i - 2] + cost);

                    d[index] = value;
                }
            }
        }

        // The last cell holds the distance for the whole strings. The denominator is the longer
        // length plus one, and the distance never exceeds the longer length, so the score lies
        // above 0 and at most 1; "abcd" against "abdc" gives 1 - 1/5 = 0.8.
        int distance = d[(m + 1) * (n + 1) - 1];
        int max_length = (m + 1) > (n + 1) ? (m + 1) : (n + 1);

        float returnVal = 1 - ((float) distance / max_length);

        return returnVal;
    }

    /**
     * Integer codes passed to search as filterType and compared in filterTerms.
     */
    public static final class FilterType {
        public static final int ALL = 1;
        public static final int TITLE = 2;
        public static final int BODY = 3;
        private static final int[] VALUES = new int[]{ALL, TITLE, BODY};

        protected FilterType() {
        }
    }
}
