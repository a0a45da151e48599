/*
 * Runs tasks on one dedicated HandlerThread named by the caller. It also posts work to the main
 * thread and can block the caller until a posted task has run.
 */
package com.helpshift.threading;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.helpshift.util.HSLogger;

public final class HandlerRunner implements TaskRunner {
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    /**
     * Handler on the main thread
     */
    Handler mainHandler;

    public HandlerRunner(final String name) {
        backgroundThread = new HandlerThread(name);
        // The thread must be started before getLooper, which waits until the thread has prepared
        // its looper.
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void post(Runnable runnable) {
        backgroundHandler.post(runnable);
    }

    @Override
    public final void postToMainThread(final Runnable runnable) {
        // The main-thread post goes through the background queue first, so it runs only after
        // background tasks posted earlier.
        post(new Runnable() {
            @Override
            public final void run() {
                mainHandler.post(runnable);
            }
        });
    }

    @Override
    public final void postAndWait(Runnable runnable) {
        // When called from the background thread itself, the task runs inline, because waiting on
        // its own queue would never finish.
        if(backgroundHandler.getLooper() == Looper.myLooper()) {
            runnable.run();
        } else {
            SyncTasks.SyncTask task = new SyncTasks.SyncTask(runnable);
            // The lock is held before posting, so SyncTask.run, which also locks the task, cannot
            // set done and notify before this thread waits. wait releases the lock.
            synchronized (task) {
                backgroundHandler.post(task);
                // Looping on done guards against spurious wakeups, and an interrupt is only logged
                // before waiting again.
                while(!task.done) {
                    try {
                        task.wait();
                    } catch (InterruptedException e) {
                        HSLogger.logException("HelpshiftDebug", "Exception in postAndWait : ", e);
                    }
                }
            }
        }
    }
}
