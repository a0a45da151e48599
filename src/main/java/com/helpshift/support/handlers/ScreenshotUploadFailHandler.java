package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;

import com.helpshift.support.models.ConversationItem;
import com.helpshift.support.storage.KeyValueStorage.MetricsStore;
import com.helpshift.util.HSLogger;

/**
 * Ends a flow whose screenshot upload failed. The message is marked not pending, and the listener
 * is notified just as at a normal finish.
 */
final class ScreenshotUploadFailHandler extends Handler {
    /**
     * Callbacks notified when the upload fails
     */
    private UploadFailListener callbacks;
    private String messageId;

    /**
     * Creates a new ScreenshotUploadFailHandler
     * @param messageId id of the message whose upload failed
     * @param callbacks the Callbacks object
     */
    ScreenshotUploadFailHandler(String messageId, UploadFailListener callbacks) {
        this.messageId = messageId;
        this.callbacks = callbacks;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Throws if no stored message has this id, because updatePending does not check the lookup
        // for null.
        ConversationItem.updatePending(messageId, false);
        callbacks.notifyComplete();
        MetricsStore.getInstance().set("is_reporting_issue", false);
        HSLogger.log("Helpshift_UploadFail", "Screenshot upload failed.", null, null);
        callbacks.notifyStart();
    }

    interface UploadFailListener {
        void notifyStart();

        void notifyComplete();
    }
}
