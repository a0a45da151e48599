/*
 * On each config setting, resets the current user through FlipboardManager.resetUser when that
 * user has a valid uid. It then passes the setting to AdBlocker whatever the uid check decided.
 */
package flipboard.service

import rx.functions.Action1
import flipboard.io.AdBlocker
import flipboard.model.ConfigSetting

internal class ConfigSettingAction(private val service: FlipboardManager) : Action1<ConfigSetting> {
    override fun call(setting: ConfigSetting) {
        if (service.currentUser.hasValidUid()) {
            FlipboardManager.resetUser(service.currentUser)
        }

        AdBlocker.updateBlockList(setting)
    }
}
