/*
 * Bundle keys that SectionFragment2 uses to write and read its arguments.
 */
package flipboard.gui.section

object SectionArgs {
    val sectionIdKey = "sid"
    val navFromKey = "nav_from"
    val showToolbarKey = "show_toolbar"

}
