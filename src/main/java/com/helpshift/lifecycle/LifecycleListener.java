/*
 * Implemented by whatever must react to app-wide foreground and background changes.
 */
package com.helpshift.lifecycle;

/**
 * Told when the app as a whole comes to the foreground or goes to the background.
 */
public interface LifecycleListener {
    void onAppForeground();

    void onAppBackground();
}
