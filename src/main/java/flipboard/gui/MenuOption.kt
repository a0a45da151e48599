/*
 * Sealed menu entry carrying a click action, described either by title and icon resource IDs or by
 * an option name and an avatar URL.
 */
package flipboard.gui

sealed class MenuOption(val action: () -> Unit) {
    class ResourceMenuOption(
        val titleResId: Int,
        val iconResId: Int,
        optionAction: () -> Unit
    ) : MenuOption(optionAction)

    class AccountMenuOption(
        val optionName: String,
        val accountAvatarUrl: String,
        optionAction: () -> Unit
    ) : MenuOption(optionAction)
}
