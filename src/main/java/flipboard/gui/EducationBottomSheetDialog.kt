/*
 * A bottom-sheet dialog that exposes the sheet's behavior and ties its hideable state to a
 * separate sheetCancelable flag, so setCancelable calls cannot change it.
 */
package flipboard.gui

import android.content.Context
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.BottomSheetDialog
import android.view.View
import flipboard.app.R

class EducationBottomSheetDialog(context: Context) : BottomSheetDialog(context) {
    // Applied to the sheet behavior in place of the dialog's own cancelable flag
    var sheetCancelable = true
    /**
     * Resolved on first use from the window's decor view, so the content must already be set; the
     * non-null assertion throws if the dialog has no window.
     */
    val bottomSheetBehavior: BottomSheetBehavior<View> by lazy {
        (BottomSheetBehavior.from(
                window!!.decorView.findViewById<View>(R.id.design_bottom_sheet)))
    }

    override fun setCancelable(cancelable: Boolean) {
        super.setCancelable(cancelable)
        bottomSheetBehavior.setHideable(sheetCancelable)
    }
}
