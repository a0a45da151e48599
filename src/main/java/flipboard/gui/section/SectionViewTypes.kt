/*
 * View type ids separating the header row (0) from item rows.
 */
@file:JvmName("SectionViewTypes")

package flipboard.gui.section

val headerType = 0

var itemType = 1
    private set
