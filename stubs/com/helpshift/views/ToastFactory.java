// Stand-in for the help-centre SDK's ToastFactory (the SDK is not served by any registry), written
// from ConversationInfoFragment: the tooltip's toast.
package com.helpshift.views;

import android.content.Context;
import android.widget.Toast;

public final class ToastFactory {
    public static Toast makeText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
