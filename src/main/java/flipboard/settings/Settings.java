/*
 * Gives each settings class its own preference file, named after the class's fully qualified name.
 */
package flipboard.settings;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.service.FlipboardManager;

/**
 * Storage of the per-service settings classes (flipboard.settings.&lt;ServiceId&gt;): each class
 * keeps its values in a preference file of its own, named after the class.
 */
public final class Settings {

    private Settings() {
    }

    public static SharedPreferences getPrefsFor(Class<?> settingsClass) {
        // Requires FlipboardManager to be set up. MODE_PRIVATE keeps the file readable only by
        // this app.
        return FlipboardManager.getInstance().getApp().getSharedPreferences(settingsClass.getName(), Context.MODE_PRIVATE);
    }
}
