/*
 * Wraps a Kotlin function as a View.OnClickListener, so each click passes the clicked view to that
 * function.
 */
package flipboard.gui.board

import android.view.View

internal class FunctionClickListener(private val action: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        action(v)
    }
}
