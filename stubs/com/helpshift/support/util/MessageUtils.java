// Stand-in for the help-centre SDK's MessageUtils (the SDK is not served by any registry), written
// from AttachmentFragment: a short message on a view, or a toast when there is no view.
package com.helpshift.support.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.Toast;

import com.helpshift.util.ContextProvider;

public final class MessageUtils {
    public static void showMessage(View view, int textId) {
        if (view != null) {
            Snackbar.make(view, textId, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(ContextProvider.getContext(), textId, Toast.LENGTH_LONG).show();
        }
    }
}
