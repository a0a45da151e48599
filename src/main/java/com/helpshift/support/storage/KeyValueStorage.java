/*
 * Boolean flags are stored in the shared-preferences file "__hs__metrics" through a lazily created
 * singleton.
 */
package com.helpshift.support.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.helpshift.util.ContextProvider;

/**
 * Flag stores kept in shared preferences.
 */
public final class KeyValueStorage {

    /**
     * Flags about work in progress, such as whether an issue is being reported.
     */
    public static final class MetricsStore {
        private final SharedPreferences preferences;

        private MetricsStore(Context context) {
            preferences = context.getSharedPreferences("__hs__metrics", Context.MODE_PRIVATE);
        }

        public static MetricsStore getInstance() {
            return Holder.instance;
        }

        public final void set(String key, boolean value) {
            // apply() updates the in-memory preferences at once and writes them to disk in the
            // background.
            preferences.edit().putBoolean(key, value).apply();
        }

        /**
         * The holder is initialized on the first getInstance call, so ContextProvider must hold a
         * context by then; the context is read only that once.
         */
        private static final class Holder {
            static final MetricsStore instance = new MetricsStore(ContextProvider.getContext());
        }
    }
}
