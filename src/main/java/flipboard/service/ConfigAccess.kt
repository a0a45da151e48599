/*
 * Static accessor for the current config, delegating to ConfigSettingStore.
 */
package flipboard.service

import flipboard.model.ConfigSetting

object ConfigAccess {
    @JvmStatic
    fun getConfigSetting(): ConfigSetting {
        return ConfigSettingStore.getConfig()
    }
}
