package com.helpshift.threading;

/**
 * Utilities for all sync tasks
 *
 */
public final class SyncTasks {

    /**
     * Wrapper for synchronous blocking tasks.
     *
     */
    public static final class SyncTask implements Runnable {
        /**
         * Call {@link #notifyAll()} on this object after the {@link #task} has been completed
         */
        boolean done = false;

        private final Runnable task;

        /**
         * Class for the synchronous task that is to be executed before
         * a caller is unblocked
         *
         * @param task The runnable to be executed, {@link #notifyAll()} is called after the task's {@link Runnable#run()}
         *                 call is successfully returned
         */
        SyncTask(Runnable task) {
            this.task = task;
        }

        @Override
        public final void run() {
            // postAndWait posts while holding this same monitor, so done and notifyAll() can only
            // happen once the caller is already in wait().
            synchronized (SyncTask.this) {
                task.run();
                done = true;
                notifyAll();
            }
        }
    }
}
