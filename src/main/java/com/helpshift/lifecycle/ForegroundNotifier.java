/*
 * Tracks whether the app is in the foreground by counting activity starts and stops through
 * ActivityLifecycleCallbacks, and tells registered LifecycleListeners on a cached thread pool. A
 * stop caused by a configuration change is not counted, and the start that follows it is skipped,
 * so recreating an activity produces no background and foreground pair. The app is reported as in
 * the background once the stop count equals the start count.
 */
package com.helpshift.lifecycle;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Notify or wake up app life cycle as and when there is an change in
 * in the lifecycle state.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public final class ForegroundNotifier implements Application.ActivityLifecycleCallbacks {

    /**
     * A thread-safe deque. addFirst means iteration reaches the most recently added listener
     * first, and adding the same listener twice makes it run twice.
     */
    private final LinkedBlockingDeque<LifecycleListener> listeners = new LinkedBlockingDeque<LifecycleListener>();
    private final ExecutorService executor;
    /**
     * Both flags are static, so every instance shares them.
     */
    private static boolean isForeground;
    private static boolean isChangingConfigurations = false;
    private int startedCount, stoppedCount;


    public ForegroundNotifier() {
        executor = Executors.newCachedThreadPool();
    }

    // event 1: app moved to foreground, event 2: app moved to background
    private void notifyListeners(final int event) {
        // Each event runs as its own task on a pool thread, so listeners are called off the thread
        // that reported the lifecycle change.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (LifecycleListener listener : listeners) {
                    switch (event) {
                        case 1:
                            listener.onAppForeground();
                            break;
                        case 2:
                            listener.onAppBackground();
                            break;
                    }
                }
            }
        });
    }

    public final void addListener(LifecycleListener listener) {
        listeners.addFirst(listener);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        //NO-OP
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: a single activity rotates. Its stop sets the flag and leaves stoppedCount
        // alone, the next start is skipped and clears the flag, and the counts stay at 1 and 0
        // with no events.
        if (!isChangingConfigurations) {
            if (!isForeground) {
                notifyListeners(1);
                isForeground = true;
            }

            startedCount++;
        }
        isChangingConfigurations = false;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        //NO-OP
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //NO-OP
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (null != activity && activity.isChangingConfigurations()) {
            isChangingConfigurations = true;
        } else {
            isChangingConfigurations = false;

            stoppedCount++;

            // Example: A starts (1/0, foreground), B starts (2/0), A stops (2/1), B stops (2/2),
            // and only then are listeners told the app moved to the background.
            if (startedCount == stoppedCount) {
                notifyListeners(2);
                isForeground = false;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        //NO-OP
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // NO-OP
    }

}
