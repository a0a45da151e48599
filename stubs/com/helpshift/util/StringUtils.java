// Stand-in for the help-centre SDK's StringUtils (the SDK is not served by any registry), written
// from ConversationInfoFragment.
package com.helpshift.util;

public final class StringUtils {
    /** True for null, empty and blank text. */
    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
