/*
 * Gives every DialogListener callback an empty body, so a subclass overrides only the events it
 * cares about and the rest do nothing.
 */
package flipboard.gui.dialog;

import android.support.v4.app.DialogFragment;

public abstract class DialogListenerAdapter implements DialogListener {
	@Override
	public void onDismiss(DialogFragment fragment) {}

	@Override
	public void onCancel(DialogFragment fragment) { }

	@Override
    public void onItemSelected(DialogFragment fragment, int position) {}

    @Override
    public void onNegative() {}

    @Override
    public void onNeutral(DialogFragment fragment) {}

    @Override
    public void onPositive(DialogFragment fragment) {}
}
