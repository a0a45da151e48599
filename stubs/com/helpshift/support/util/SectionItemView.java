// Stand-in for the help-centre SDK's SectionItemView helper (the SDK is not served by any
// registry), written from ConversationInfoFragment: tints an icon with the theme's accent colour.
package com.helpshift.support.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.helpshift.util.ThemeUtils;

public final class SectionItemView {
    public static void tintDrawable(Context context, Drawable drawable) {
        if (drawable != null) {
            ThemeUtils.tintDrawable(context, drawable, android.R.attr.colorAccent);
        }
    }
}
