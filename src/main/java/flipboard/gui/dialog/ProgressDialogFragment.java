/*
 * Wraps DismissableProgressDialog in a managed fragment using the inherited message;
 * enableDismissButton must be called before the dialog is created for the button to appear.
 */
package flipboard.gui.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

/**
 * Shows a DismissableProgressDialog, optionally with its dismiss button.
 */
public final class ProgressDialogFragment extends ManagedDialogFragment {
    private boolean dismissible;

    public final void enableDismissButton() {
        this.dismissible = true;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final DismissableProgressDialog progressDialog = new DismissableProgressDialog(getActivity(), message);
        if (dismissible) {
            progressDialog.dismissButton.setVisibility(View.VISIBLE);
            progressDialog.dismissButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // cancel runs onCancel, so the listener's onCancel fires before its onDismiss.
                    progressDialog.cancel();
                }
            });
        }
        // Keeps the outside-touch setting of the base class, true unless disabled.
        progressDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        return progressDialog;
    }
}
