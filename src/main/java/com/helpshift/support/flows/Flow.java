package com.helpshift.support.flows;

/**
 * One entry of a dynamic form: a title, a type, and the screen it opens when chosen.
 */
public interface Flow {
    int getType();

    String getTitle();

    void launch();
}
