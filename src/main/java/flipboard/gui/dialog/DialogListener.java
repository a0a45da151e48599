/*
 * Callbacks a ManagedDialogFragment reports to: dismissal, cancellation, item choice and each of
 * the three buttons.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

public interface DialogListener {
	void onDismiss(DialogFragment fragment);
	void onCancel(DialogFragment fragment);
    void onItemSelected(DialogFragment fragment, int position);
    void onNegative();
    void onNeutral(DialogFragment fragment);
    void onPositive(DialogFragment fragment);
}
