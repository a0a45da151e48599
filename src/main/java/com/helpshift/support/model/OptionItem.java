package com.helpshift.support.model;

/**
 * One choice in an option list: a string resource, or a plain title when the resource id is 0.
 */
public final class OptionItem {
    private final int titleResId;
    private final String title;

    public OptionItem(int titleResId, String title) {
        this.titleResId = titleResId;
        this.title = title;
    }

    public final int getTitleResId() {
        return titleResId;
    }

    public final String getTitle() {
        return title;
    }
}
