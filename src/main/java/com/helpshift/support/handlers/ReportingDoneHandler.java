package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;

import com.helpshift.support.storage.KeyValueStorage.MetricsStore;

/**
 * Closes a reporting flow: the listener is told of completion, the flag is cleared, and then it is
 * told a new flow can start.
 */
final class ReportingDoneHandler extends Handler {
    /**
     * Callbacks notified once reporting is done
     */
    private ReportingDoneListener callbacks;

    /**
     * Creates a new ReportingDoneHandler
     * @param callbacks the Callbacks object
     */
    ReportingDoneHandler(ReportingDoneListener callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public final void handleMessage(Message msg) {
        callbacks.notifyComplete();
        MetricsStore.getInstance().set("is_reporting_issue", false);
        callbacks.notifyStart();
    }

    /**
     * Callback interface for reporting done
     */
    interface ReportingDoneListener {
        void notifyComplete();
        void notifyStart();
    }
}
