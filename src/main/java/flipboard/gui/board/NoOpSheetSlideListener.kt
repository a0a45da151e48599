/*
 * Overrides a with an empty body, so every call with offsets, the layout and the sheet view is
 * ignored.
 */
package flipboard.gui.board

import android.view.View
import com.flipboard.bottomsheet.BottomSheetLayout
import com.flipboard.bottomsheet.a_2

class NoOpSheetSlideListener : a_2() {
    override fun a(slideOffset: Float, previousOffset: Float, bottomSheetLayout: BottomSheetLayout?, bottomSheet: View?) {}
}
