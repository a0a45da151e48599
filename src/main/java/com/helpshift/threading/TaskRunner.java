package com.helpshift.threading;

/**
 * Three ways to run work: on the background thread, the main thread, or blocking.
 */
public interface TaskRunner {
    /**
     * Places the runnable onto the default background thread
     */
    void post(Runnable runnable);

    /**
     * Places the runnable onto the main thread
     */
    void postToMainThread(Runnable runnable);

    /**
     * Places the runnable on the default background thread and blocks the caller thread till it is executed on the
     * background thread
     */
    void postAndWait(Runnable runnable);
}
