/*
 * Compile-time constant fallbacks for preferences; the private constructor means the class only
 * serves as a namespace and is never instantiated.
 */
package flipboard.activities;

/**
 * Default values of settings read outside the settings screen. They match the defaultValue of the
 * same keys in the preference XML (res/xml/prefs_advanced.xml).
 */
public final class SettingsDefaults {

    /** Default of the "animate_gifs" preference. */
    public static final boolean ANIMATE_GIFS = false;

    private SettingsDefaults() {
    }
}
