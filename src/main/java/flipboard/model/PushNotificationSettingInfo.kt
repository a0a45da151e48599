/*
 * Groups of push notification settings, with lookup of a group's settings by its title key.
 */
package flipboard.model

import flipboard.base.BaseModel

class PushNotificationSettingInfo : BaseModel() {
    var groups: List<PushNotificationSettingGroup>? = null
        private set

    /**
     * The first matching group wins; the result is null when groups is unset or no key matches.
     */
    fun getSettingsForGroup(groupTitleKey: String): List<String>? {
        return groups?.find { it.titleKey == groupTitleKey }?.settings
    }
}
