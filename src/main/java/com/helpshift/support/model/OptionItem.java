/*
 * Implemented by each entry an option list shows.
 */
package com.helpshift.support.model;

/**
 * One choice in an option list: a string resource, or the plain title when the resource id is 0.
 */
public interface OptionItem {
    int getTitleResId();

    String getTitle();
}
