/*
 * Acts as one shared hub. It creates each handler in the support flow and passes itself to each as
 * callbacks, so every handler reports back here. These reports go to a single weakly held
 * SupportListener. Its SupportSession is built from ContextProvider's context when the hub is
 * created.
 */
package com.helpshift.support.handlers;

import com.helpshift.support.SupportSession;
import com.helpshift.util.ContextProvider;

import java.lang.ref.WeakReference;

public final class SupportHandlerHub implements IssueStatusHandler.StatusListener, ConversationCreateHandler.ConversationCallbacks, ProfileCreateHandler.ProfileCallbacks, ReportingDoneHandler.ReportingDoneListener, ScreenshotUploadFailHandler.UploadFailListener, ScreenshotUploadSuccessHandler.UploadSuccessListener {
    public static final class SingletonHolder {
        /**
         * The holder's static field is initialized when SingletonHolder is first used, so the
         * first getInstance call creates the hub once.
         */
        private static final SupportHandlerHub instance = new SupportHandlerHub();

        /**
         * Returns the shared instance.
         *
         * @return the shared hub
         */
        public static SupportHandlerHub getInstance() {
            return instance;
        }
    }

    /**
     * The listener for all handler callbacks.
     */
    public WeakReference<SupportListener> listenerRef;

    /**
     * SupportSession storing various values
     */
    public SupportSession store = new SupportSession(ContextProvider.getContext());

    /**
     * Creates a new ConversationCreateHandler
     *
     * @return the new handler
     */
    @Override
    public final ConversationCreateHandler createConversationHandler(
            String message, String name, String screenshotPath) {
        // The hub's parameters are named message, name and screenshotPath, but the handler takes
        // them as identifier, name and screenshotPath, in that order.
        return new ConversationCreateHandler(store, message, name, screenshotPath, this);
    }

    @Override
    public final IssueStatusHandler createStatusHandler() {
        // Each call returns a new handler; no handlers are reused between requests.
        return new IssueStatusHandler(this);
    }

    @Override
    public final ScreenshotUploadSuccessHandler createUploadSuccessHandler(
            String issueId, String screenshotPath) {
        // The success handler gets the hub's shared store, so its refresh updates the same
        // session.
        return new ScreenshotUploadSuccessHandler(store, issueId, screenshotPath, this);
    }

    @Override
    public final ScreenshotUploadFailHandler createUploadFailHandler(
            String messageId) {
        return new ScreenshotUploadFailHandler(messageId, this);
    }

    @Override
    public final ReportingDoneHandler createReportingDoneHandler() {
        return new ReportingDoneHandler(this);
    }

    @Override
    public final void notifyStart() {
        // Both checks are needed: listenerRef is null until a listener is set, and get() returns
        // null once the listener has been collected; in either case the event is dropped.
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onStart();
    }

    @Override
    public final void notifyComplete() {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onComplete();
    }

    @Override
    public final void notifyMessage(String message) {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onMessage(message);
    }

    /**
     * This receives IssueStatusHandler's status and forwards it unchanged to the listener.
     */
    @Override
    public final void onStatus(int status) {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onStatus(status);
    }

    /**
     * Listener for SupportSession callbacks
     */
    public interface SupportListener {
        void onMessage(String errorCode);

        void onStatus(int status);

        void onStart();

        void onComplete();
    }
}
