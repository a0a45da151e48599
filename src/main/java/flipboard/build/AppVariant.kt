/*
 * Holds fixed look settings for this build, which @JvmField lets Java read as static fields.
 */
package flipboard.build

/**
 * How this build of the app looks where builds differ. This is the main app: the plain search
 * button, and the account's own avatar in the header.
 */
object AppVariant {
    @JvmField
    val searchButtonStyle = SearchButtonStyle.SEARCH

    @JvmField
    val useGenericAvatar = false
}
