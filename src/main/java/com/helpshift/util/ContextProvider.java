/*
 * A static holder whose getContext returns null until setContext is called.
 */
package com.helpshift.util;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own.
 */
public final class ContextProvider {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    /**
     * Keeps the application context, so an activity handed in is not leaked.
     */
    public static void setContext(Context value) {
        // Passing null clears the stored context.
        context = value == null ? null : value.getApplicationContext();
    }
}
