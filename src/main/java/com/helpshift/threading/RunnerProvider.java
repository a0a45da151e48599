package com.helpshift.threading;

/**
 * A global static provider for the TaskRunner backed by a Handler thread.
 * Use the {@link TaskRunner#postAndWait(Runnable)} style methods very sparingly.
 * Remember that these calls will block the caller thread.
 */
public final class RunnerProvider {

    public static final class RunnerHolder {
        /**
         * Created on the first get(), because the nested holder class is initialized only when
         * first used.
         */
        private static final TaskRunner runner = new HandlerRunner("com.helpshift.api.runner");

        public static TaskRunner get() {
            return runner;
        }
    }
}
