/*
 * Reads values from the private shared-preferences file that install writes, with fixed defaults
 * for keys that were never stored.
 */
package com.helpshift.app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The help centre's persisted settings, one shared-preferences file.
 */
public final class Settings2 {
    private final SharedPreferences preferences;

    public Settings2(Context context) {
        preferences = context.getSharedPreferences("HSJsonData", Context.MODE_PRIVATE);
    }

    public final String getString(String key) {
        // A missing key gives null.
        return preferences.getString(key, null);
    }

    public final boolean getBoolean(String key) {
        // A missing key gives false.
        return preferences.getBoolean(key, false);
    }
}
