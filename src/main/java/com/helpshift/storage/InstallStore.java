/*
 * Loads the stored install into plain fields, once at construction and again through load on each
 * install; isInstalled tells whether a domain is present.
 */
package com.helpshift.storage;

import android.text.TextUtils;

import com.helpshift.app.Settings2;

/**
 * What install() stored: the help desk's domain (the host API calls go to, named appId by its
 * callers) with the scheme it is reached by, and the display flags. Read again at each install.
 */
public final class InstallStore {
    public String appId;
    public String scheme;
    public boolean animationsDisabled;
    public boolean enableDefaultAnimations;

    public InstallStore(Settings2 settings) {
        load(settings);
    }

    public final void load(Settings2 settings) {
        appId = settings.getString("domain");
        scheme = settings.getString("scheme") == null ? "https://" : settings.getString("scheme");
        // Both flags default to false when install never stored them.
        animationsDisabled = settings.getBoolean("disableAnimations");
        enableDefaultAnimations = settings.getBoolean("enableDefaultAnimations");
    }

    public final boolean isInstalled() {
        // Null and empty both count as not installed.
        return !TextUtils.isEmpty(appId);
    }
}
