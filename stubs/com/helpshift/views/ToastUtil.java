// Stand-in for the help-centre SDK's ToastUtil (the SDK is not served by any registry), written
// from ToolbarFragment: the "copied" toast.
package com.helpshift.views;

import android.content.Context;
import android.widget.Toast;

public final class ToastUtil {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
