/*
 * Resolves theme attributes to colour ints, applies them as tints, and converts dp to pixels.
 */
package com.helpshift.util;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

/**
 * Reads values of the current theme.
 */
public final class ThemeUtils {
    /**
     * The colour the theme gives the attribute; a colour resource it points at is resolved.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references to other attributes are followed; a colour resource
        // such as a selector still arrives as a resource id rather than as an inline colour.
        context.getTheme().resolveAttribute(attr, value, true);
        // The resource is loaded only when the resolved value names a resource and is not one of
        // the four inline colour types; an inline colour is returned straight from data.
        if (value.resourceId != 0 && value.type != TypedValue.TYPE_INT_COLOR_ARGB8
                && value.type != TypedValue.TYPE_INT_COLOR_RGB8
                && value.type != TypedValue.TYPE_INT_COLOR_ARGB4
                && value.type != TypedValue.TYPE_INT_COLOR_RGB4) {
            return context.getResources().getColor(value.resourceId);
        }
        return value.data;
    }

    /**
     * Tints the drawable in place with the colour the theme gives the attribute.
     */
    public static void tintDrawable(Context context, Drawable drawable, int attr) {
        if (drawable != null) {
            // SRC_IN keeps the drawable's alpha and replaces its colour, so only its visible
            // pixels take the theme colour.
            drawable.setColorFilter(getColor(context, attr), PorterDuff.Mode.SRC_IN);
        }
    }

    /** A length in dp as pixels of the context's screen. */
    public static float dipToPixels(Context context, float dip) {
        // At density 2.0, 16 dp gives 32 pixels; the result is not rounded.
        return dip * context.getResources().getDisplayMetrics().density;
    }
}
