/*
 * Gives the process one Settings2, built from ContextProvider's context when AppContextHolder is
 * first used; the holder class delays that until getInstance, and class initialisation in the JVM
 * runs it once even across threads.
 */
package com.helpshift.app;

import com.helpshift.util.ContextProvider;

/**
 * The settings of the running app, read from the context ContextProvider holds.
 */
public final class AppContext {
    public final Settings2 instance;

    private AppContext() {
        instance = new Settings2(ContextProvider.getContext());
    }

    public static final class AppContextHolder {
        /**
         * Built on first use, so ContextProvider must hold the context by then.
         */
        private static final AppContext instance = new AppContext();

        public static AppContext getInstance() {
            return instance;
        }
    }
}
