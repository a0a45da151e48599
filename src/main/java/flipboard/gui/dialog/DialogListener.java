package flipboard.gui.dialog;

import android.support.v4.b.j;

/**
 * Callbacks from a managed dialog fragment; onNegative alone gets no fragment.
 */
public interface DialogListener {
	void onDismiss(j fragment);
	void onCancel(j fragment);
    void onItemSelected(j fragment, int position);
    void onNegative();
    void onNeutral(j fragment);
    void onPositive(j fragment);
}
