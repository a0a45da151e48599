/*
 * Process-wide singleton that bundles the install and ETag stores built from the app settings. It
 * is created once, when StorageHolder is first accessed.
 */
package com.helpshift.storage;

import com.helpshift.app.AppContext;
import com.helpshift.app.Settings2;

public final class Storage {
    public final InstallStore install;
    public final ETagStore eTags;
    /** The install's display settings (enableDefaultAnimations), read by the screens' transitions. */
    public final InstallStore config;

    private Storage() {
         // The app context must be ready before the first StorageHolder access, since the stores
         // are built from it only once.
         final Settings2 appContext = AppContext.AppContextHolder.getInstance().instance;
        install = new InstallStore(appContext);
        eTags = new ETagStore(appContext);
        // config is the same object as install, not a separate store.
        config = install;
    }

    public static final class StorageHolder {
        private final static Storage instance = new Storage();
        public static Storage getInstance() {
            return instance;
        }
    }
}
