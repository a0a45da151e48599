/*
 * Lets the trie publish a finished index and lets search read it from any thread.
 */
package com.helpshift.support.search.storage;

import com.helpshift.support.search.Index;

/**
 * Keeps the last committed search index.
 */
public final class IndexProvider {

    public static final class IndexHolder {
        /**
         * volatile, so an index set on one thread is seen by get on another; each set replaces the
         * whole index.
         */
        private static volatile Index index;

        /**
         * Null until an index has been committed.
         */
        public static Index get() {
            return index;
        }

        public static void set(Index value) {
            index = value;
        }
    }
}
