/*
 * Names one group of push notification settings by a title key and lists that group's setting
 * names; constants give the social and content keys.
 */
package flipboard.model

import flipboard.base.BaseModel

class PushNotificationSettingGroup : BaseModel() {
    var titleKey: String? = null
        private set
    var settings: List<String>? = null
        private set

    companion object {
        const val TITLE_KEY_SOCIAL = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_SOCIAL"
        const val TITLE_KEY_CONTENT = "PUSH_NOTIFICATION_SETTINGS_GROUP_TITLE_CONTENT"
    }
}
