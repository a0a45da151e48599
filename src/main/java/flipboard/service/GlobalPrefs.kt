/*
 * Lazily opens the private "flipboard_settings" shared preferences the first time it is accessed.
 */
package flipboard.service

import android.content.Context
import android.content.SharedPreferences

val globalSharedPrefs: SharedPreferences by lazy {
    FlipboardManager.instance.appContext.getSharedPreferences("flipboard_settings", Context.MODE_PRIVATE)
}
