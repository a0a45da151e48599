/*
 * Shows a pull-to-refresh arrow and label; setting willRefresh turns the arrow and swaps the label
 * between two text resources.
 */
package flipboard.gui.section

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout

import flipboard.app.R
import flipboard.gui.FLTextView
import flipboard.gui.bindView

class PullToRefreshPage : RelativeLayout {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    val arrowView: View by bindView(R.id.pull_to_refresh_arrow)

    val textView: FLTextView by bindView(R.id.pull_to_refresh_text)

    /**
     * Text ids are read only when willRefresh changes, so new values show at the next transition.
     */
    var stateNotOverFlipTextId: Int = R.string.flip_down_to_refresh

    var stateOverFlipTextId: Int = R.string.release_to_refresh

    var willRefresh: Boolean = false
        set(value) {
            // Only a real change animates; rotations are relative, so true then false brings the
            // arrow back to its start, and repeated equal values add no extra turn.
            if (value != field) {
                field = value
                if (value) {
                    arrowView.animate().rotationBy(180F).setDuration(300L).start()
                    textView.setText(stateOverFlipTextId)
                } else {
                    arrowView.animate().rotationBy(-180F).setDuration(300L).start()
                    textView.setText(stateNotOverFlipTextId)
                }
            }
        }

}
