// Stand-in for the help-centre SDK's SupportStorage (the SDK is not served by any registry),
// written from AttachmentFragment: whether the conversation screen is visible and whether the user
// is picking an image for it.
package com.helpshift.support;

import android.content.SharedPreferences;

public final class SupportStorage {
    private final SharedPreferences preferences;

    SupportStorage(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public final void setScreenVisible(boolean visible) {
        preferences.edit().putBoolean("screenVisible", visible).apply();
    }

    public final boolean isScreenVisible() {
        return preferences.getBoolean("screenVisible", false);
    }

    public final void setPickingImage(boolean picking) {
        preferences.edit().putBoolean("pickingImage", picking).apply();
    }
}
