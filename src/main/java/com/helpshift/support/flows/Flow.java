/*
 * Lets a dynamic form entry appear in an option list and launch its screen when it is picked.
 */
package com.helpshift.support.flows;

import com.helpshift.support.model.OptionItem;

/**
 * One entry of a dynamic form (an option of its list): a title, a type, and the screen it opens
 * when chosen.
 */
public interface Flow extends OptionItem {
    int getType();

    String getTitle();

    /** A flow's title is its own text, not a resource. */
    @Override
    default int getTitleResId() {
        // Returning 0 makes an option list use getTitle instead of a resource.
        return 0;
    }

    void launch();
}
