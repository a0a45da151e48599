/*
 * Before Lollipop, returns true when the config has no SystemFontLanguages list or that list
 * contains the default locale's language. On Lollipop and later it always returns false.
 */
package flipboard.service

import android.os.Build
import java.util.Locale

object FontLanguageCheck: (() -> Boolean) {

    override fun invoke(): Boolean {
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            val systemFontLanguages = ConfigSettingStore.getConfig().SystemFontLanguages
            systemFontLanguages == null || systemFontLanguages.contains(Locale.getDefault().language)
        } else {
            false
        }
    }
}
