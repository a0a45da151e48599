// Stand-in for the help-centre SDK's SnackbarBuilder (the SDK is not served by any registry),
// written from AttachmentFragment: a design-library Snackbar with a text resource.
package com.helpshift.views;

import android.support.design.widget.Snackbar;
import android.view.View;

public final class SnackbarBuilder {
    public static Snackbar make(View view, int textId, int duration) {
        return Snackbar.make(view, textId, duration);
    }
}
