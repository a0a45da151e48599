package flipboard.gui.dialog;

import android.support.v4.b.j;

public abstract class DialogListenerAdapter implements DialogListener {
	/**
	 * Empty defaults so subclasses override only the callbacks they need.
	 */
	@Override
	public void onDismiss(j fragment) {}

	@Override
	public void onCancel(j fragment) { }

	@Override
    public void onItemSelected(j fragment, int position) {}

    @Override
    public void onNegative() {}

    @Override
    public void onNeutral(j fragment) {}

    @Override
    public void onPositive(j fragment) {}
}
