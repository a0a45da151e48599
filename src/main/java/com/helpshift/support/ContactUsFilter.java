/*
 * Decides from the stored contact-us setting, read afresh on every call, whether contact us shows
 * at a given location.
 */
package com.helpshift.support;

import com.helpshift.app.AppContext;

/**
 * Whether the contact-us option shows at a place in the help centre, after the
 * "enableContactUs" setting: "always" (the default), "never", "after_viewing_faqs" or
 * "after_marking_answer_unhelpful".
 */
public final class ContactUsFilter {

    public enum Location {
        SEARCH_FOOTER
    }

    public static boolean shouldShow(Location location) {
        String mode = AppContext.AppContextHolder.getInstance().instance.getString("enableContactUs");
        // A missing setting counts as always.
        if (mode == null || "always".equals(mode)) {
            return true;
        }
        if ("never".equals(mode)) {
            return false;
        }
        // Any other mode is decided per location. At the search footer only after_viewing_faqs
        // shows it, so after_marking_answer_unhelpful or an unknown mode hides it there.
        switch (location) {
            case SEARCH_FOOTER:
                // The search footer is reached from the FAQs, so the user has viewed them.
                return "after_viewing_faqs".equals(mode);
            default:
                return true;
        }
    }
}
