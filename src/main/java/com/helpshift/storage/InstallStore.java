package com.helpshift.storage;

import android.text.TextUtils;

import com.helpshift.app.Settings2;

/**
 * What install() stored: the app id (the host API calls go to) and the display flags.
 */
public final class InstallStore {
    public final String appId;
    public final boolean animationsDisabled;

    public InstallStore(Settings2 settings) {
        appId = settings.getString("appId");
        animationsDisabled = settings.getBoolean("disableAnimations");
    }

    public final boolean isInstalled() {
        return !TextUtils.isEmpty(appId);
    }
}
