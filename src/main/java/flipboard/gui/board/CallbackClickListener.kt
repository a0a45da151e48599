/*
 * Adapts a Kotlin lambda into a View.OnClickListener that forwards clicks.
 */
package flipboard.gui.board

import android.view.View

private class CallbackClickListener(val callback: (view: View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        callback(view)
    }
}
