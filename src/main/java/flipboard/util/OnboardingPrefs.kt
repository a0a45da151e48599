/*
 * Reads and writes integer onboarding preferences in shared preferences, keeping the onboarding
 * state at 1 or above.
 */
package flipboard.util

import flipboard.service.FlipboardManager

object OnboardingPrefs {
    @JvmStatic fun putOnboardingPref(key: String, value: Int) {
        FlipboardManager.instance.preferences.edit()
            .putInt(key, value)
            .apply()
    }

    @JvmStatic val onboardingState: Int
        get() {
            val state: Int = FlipboardManager.instance.preferences.getInt(
                "flipboard.app.PREF_KEY_ONBOARDING_STATE",
                1
            )
            // reset an invalid stored state
            if (state <= 0) {
                // A stored 0 or negative value is rewritten as 1 and 1 is returned; a missing key
                // also yields 1.
                putOnboardingPref(
                    "flipboard.app.PREF_KEY_ONBOARDING_STATE",
                    1
                )
                return 1
            }
            return state
        }
}
