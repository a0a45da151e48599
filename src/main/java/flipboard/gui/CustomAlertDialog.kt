/*
 * Builds a bottom-sheet alert by placing an education sheet view inside an education bottom-sheet
 * dialog. A caller first gets an instance from create or createFromResources in the companion. It
 * can then chain setPrimaryAction and setSecondaryAction, which each return the same instance, and
 * finally calls show. Each button click dismisses the dialog before it runs that button's
 * callback.
 */
package flipboard.gui

import android.app.Activity
import android.content.DialogInterface
import android.support.annotation.StringRes
import android.view.View
import flipboard.app.R
import flipboard.toolbox.setTextOrHide

class CustomAlertDialog private constructor(private val activity: Activity) {
    private val dialog = EducationBottomSheetDialog(activity)
    private val sheetView = EducationSheetView(activity)

    companion object AlertDialogBuilder {
        fun createFromResources(
                activity: Activity,
                titleResId: Int,
                descResId: Int = 0,
                cancelable: Boolean = true,
                canceledOnTouchOutside: Boolean = false
        ): CustomAlertDialog {
            val title = activity.getString(titleResId)
            // A zero resource id means no description: the result is null and no string lookup
            // happens.
            val description = if (descResId != 0) activity.getString(descResId) else null
            return create(activity, title, description, cancelable, canceledOnTouchOutside)
        }

        fun create(
                activity: Activity,
                title: CharSequence,
                description: CharSequence? = null,
                cancelable: Boolean = true,
                canceledOnTouchOutside: Boolean = false
        ): CustomAlertDialog {
            return CustomAlertDialog(activity).apply {
                sheetView.titleTextView.setTextOrHide(title)
                sheetView.descriptionTextView.setTextOrHide(description)
                dialog.apply {
                    setContentView(sheetView)
                    // The cancelable flag is stored in sheetCancelable, which the dialog's
                    // setCancelable override later reapplies. It is also copied straight to the
                    // sheet's hideable state, and the dialog's own setCancelable is not called
                    // here.
                    sheetCancelable = cancelable
                    // This has to come after setContentView, because the lazy behavior lookup
                    // searches the window for the sheet container that BottomSheetDialog builds
                    // around the content.
                    bottomSheetBehavior.setHideable(cancelable)
                    setCanceledOnTouchOutside(canceledOnTouchOutside)
                }
            }
        }
    }

    /**
     * Without arguments the button shows the dismiss hint and does nothing beyond closing the
     * dialog.
     */
    fun setPrimaryAction(@StringRes resId: Int = R.string.hint_flip_directions_dismiss, onPrimaryActionClick: () -> Unit = DefaultPrimaryAction): CustomAlertDialog {
        sheetView.actionButtonPrimary.setTextOrHide(activity.getString(resId))
        sheetView.actionButtonPrimary.setOnClickListener(PrimaryClickListener(onPrimaryActionClick))
        return this
    }

    fun setSecondaryAction(@StringRes resId: Int, onSecondaryActionClick: () -> Unit = DefaultSecondaryAction) : CustomAlertDialog {
        sheetView.actionButtonSecondary.setTextOrHide(activity.getString(resId))
        sheetView.actionButtonSecondary.setOnClickListener(SecondaryClickListener(onSecondaryActionClick))
        return this
    }

    private inner class PrimaryClickListener(val action: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View?) {
            // Dismissing first means the callback runs with this sheet already closed, for example
            // if the callback opens another dialog.
            dialog.dismiss()
            action()
        }
    }
    private inner class SecondaryClickListener(val action: () -> Unit) : View.OnClickListener {
        override fun onClick(view: View?) {
            dialog.dismiss()
            action()
        }
    }

    fun show() {
        // The dialog is not shown while the activity is finishing, so no window is attached to an
        // activity that is going away.
        if (!activity.isFinishing) {
            dialog.show()
        }
    }

    /**
     * A no-op default, so a button can close the sheet without any extra work.
     */
    private object DefaultPrimaryAction : () -> Unit {
        override fun invoke() {
        }
    }

    private object DefaultSecondaryAction : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * Adapts a no-argument callback to the dialog's cancel listener interface.
     */
    private class CancelCallbackListener(val callback: () -> Unit) : DialogInterface.OnCancelListener {
        override fun onCancel(di: DialogInterface?) {
            callback()
        }
    }
}
