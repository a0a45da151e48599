/*
 * Loads the first-launch configuration from the app's assets. It first tries the file name
 * prefixed by the asset_prefix string resource. If that yields null, it falls back to the plain
 * file name, and it returns null when both fail.
 */
package flipboard.launch

import flipboard.app.R
import flipboard.model.ConfigFirstLaunch
import flipboard.service.FlipboardManager

object FirstLaunchHolder {

    /**
     * Lets Java call the method statically, without going through INSTANCE.
     */
    @JvmStatic
    fun loadFirstLaunch(): ConfigFirstLaunch? {
        val flipboardManager = FlipboardManager.instance
        val context = flipboardManager.app
        var firstLaunch = flipboardManager.loadFromAssets<ConfigFirstLaunch>(context,
                flipboardManager.app.getString(R.string.asset_prefix) + FlipboardManager.firstLaunchSectionsFile, ConfigFirstLaunch::class.java)
        if (firstLaunch == null) {
            firstLaunch = flipboardManager.loadFromAssets(flipboardManager.app, FlipboardManager.firstLaunchSectionsFile, ConfigFirstLaunch::class.java)
        }
        return firstLaunch
    }
}
