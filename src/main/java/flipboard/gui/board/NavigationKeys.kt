/*
 * String keys and target values used for navigation. navId is the only mutable entry, a shared
 * Long starting at 0.
 */
package flipboard.gui.board

object NavigationKeys {
    @JvmStatic val navFrom = "nav_from"
    @JvmStatic var navId = 0L
    @JvmStatic val selectedSection = "selected_section"
    @JvmStatic val openTarget = "open_target"

    @JvmStatic val profile = "profile"
    @JvmStatic val notifications = "notifications"
    @JvmStatic val section = "section"

    @JvmStatic val createBoard = "create_board"
}
