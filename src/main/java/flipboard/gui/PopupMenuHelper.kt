/*
 * Wraps a PopupMenu so each item added through addActionItem carries its own callback, looked up
 * by the MenuItem the menu returned when it was added.
 */
package flipboard.gui

import android.content.Context
import android.support.v7.widget.PopupMenu
import android.view.MenuItem
import android.view.View

/**
 * Helper class to attach actions to the popup menu items.
 */
class PopupMenuHelper(context: Context, anchor: View) {
    val popupMenu = PopupMenu(context, anchor)
    private val clickHandlers = mutableMapOf<MenuItem, () -> Unit>()

    init {
        popupMenu.setOnMenuItemClickListener { item ->
            val clickHandler = clickHandlers[item]
            clickHandler?.let { it() }
            // Reports the click as handled only when the item has a registered callback, so items
            // added to popupMenu directly go unhandled.
            clickHandler != null
        }
    }

    fun addActionItem(titleRes: Int, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(titleRes)
        clickHandlers.put(menuItem, clickHandler)
    }

    fun addActionItem(title: String, clickHandler: () -> Unit) {
        val menuItem = popupMenu.menu.add(title)
        clickHandlers.put(menuItem, clickHandler)
    }
}
