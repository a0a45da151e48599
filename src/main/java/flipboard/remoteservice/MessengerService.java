/*
 * Runs a bound Android service through which other processes ask for feed section updates by
 * Messenger messages. Clients register with what 1, carrying a Bundle kept per client, and
 * unregister with what 2. Registering resumes the network manager, and the last unregister pauses
 * it unless an activity is started. A trigger (what 3) checks the content type, posts a timeout,
 * fetches the external library feeds file and then refreshes or pages the matching Section. Every
 * reply goes out through replyToClient as a what 3 message, sent by the timeout, an error branch
 * or the section's end-of-update observer.
 */
package flipboard.remoteservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.util.ArrayMap;

import flipboard.service.ConfigAccess;
import flipboard.service.FeedUpdater;
import flipboard.service.FlipboardManager;
import flipboard.service.Section;
import flipboard.service.WatchedFile;
import flipboard.toolbox.ActivityTracker;
import flipboard.toolbox.Observer;
import flipboard.util.FlipboardUtils;
import flipboard.util.FlipLog;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

/**
 * Defines a Service for remote binding to other processes.
 */
public class MessengerService extends Service {

    /**
     * Names sent as the errorMessage string of a failed reply; the EXCEPTION and RELOGIN names of
     * Section updates are sent the same way.
     */
    enum ReplyError {
        INVALID_ARGUMENTS,
        NO_NETWORK_CONNECTIVITY,
        TIMEOUT
    }
    public static FlipLog log = FlipLog.getLogger("library server");

    /** Keeps track of all current registered clients. */
    ArrayList<Messenger> clients = new ArrayList<Messenger>(1);
    /**
     * Holds the Bundle each client sent when it registered; its AppPackageName and LibraryVersion
     * entries later become the apic and apiv fetch arguments.
     */
    Map<Messenger, Bundle> clientBundles = new ArrayMap<Messenger, Bundle>();

    /**
     * Target we publish for clients to send messages to IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Assigned and fetched again on every bind, before the binder is handed back.
     */
    WatchedFile feedsFile;

    /**
     * The returned binder routes every message a client sends to IncomingHandler.
     */
    @Override
    public IBinder onBind(Intent intent) {
        feedsFile = FlipboardManager.getInstance().getWatchedFile("externalLibraryFeeds.json");
        feedsFile.fetch(false);
        return messenger.getBinder();
    }

    /**
     * Built by the no-argument Handler constructor while the service is constructed, so messages
     * and posted timeouts run on the main looper, which replyToClient checks for.
     */
    final class IncomingHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
            // Registering the same Messenger twice adds it twice to clients, but clientBundles
            // keeps only the latest Bundle.
            case 1: // register client
                FlipboardManager.getInstance().getNetworkManager().resumeNetwork();
                log.debug("resuming network");
                clients.add(msg.replyTo);
                clientBundles.put(msg.replyTo, msg.getData());
                break;
            case 2: // unregister client
                // ArrayList.remove drops only the first copy of a client that registered twice.
                clients.remove(msg.replyTo);
                clientBundles.remove(msg.replyTo);
                if (clients.isEmpty() && !ActivityTracker.hasStartedActivity()) {
                    FlipboardManager.getInstance().getNetworkManager().pauseNetwork();
                    log.debug("pausing network");
                }
                break;
            case 3: { // trigger update
                // With a replyTo set, only the matching registered client is updated, and an
                // unregistered replyTo gets no reply at all; with a null replyTo, every registered
                // client is triggered.
                for (int i = clients.size() - 1; i >= 0; i--) {
                    if (msg.replyTo != null && !clients.get(i).equals(msg.replyTo)) {
                        continue;
                    }
                    final Bundle triggerData = msg.getData();
                    log.debug("update triggered: %s", triggerData.getString("token")
                            + " " + triggerData.getString("categoryId")
                            + " " + triggerData.getString("pageKey")
                            + " " + triggerData.getString("contentType")
                            + " " + triggerData.getString("country")
                            );

                    final FLFeedItemContentProvider.ContentType contentType;
                    try {
                        // valueOf throws for an unknown name and for a missing one, both
                        // RuntimeExceptions, so either gives an INVALID_ARGUMENTS reply before any
                        // timeout is posted.
                        contentType = FLFeedItemContentProvider.ContentType.valueOf(triggerData.getString("contentType"));
                    } catch (RuntimeException e) {
                        replyToClient(triggerData.getString("categoryId") + "_" + triggerData.getString("country") + "_" + triggerData.getString("contentType"), false, clients.get(i), ReplyError.INVALID_ARGUMENTS.toString());
                        continue;
                    }
                    final Locale locale = new Locale(triggerData.getString("language"), triggerData.getString("country"));
                    final String categoryId = triggerData.getString("categoryId");
                    // Response key, e.g. categoryId "sports", country "DE" and contentType string
                    // "T" give "sports_DE_T"; every reply for this trigger carries it as
                    // responseKey.
                    final String key = categoryId + "_" + triggerData.getString("country") + "_" + triggerData.getString("contentType");

                    final Messenger client = clients.get(i);

                    // Read in seconds; a setting of 30 is posted below as 30000 ms, the 1000L
                    // keeping the product in long.
                    final int timeoutSeconds = ConfigAccess.getConfigSetting().FeedFetchLibraryTimeoutInterval;
                    // Posted on this handler, so that a reply to the trigger can take it back.
                    final Runnable timeout = new Runnable() {
                        @Override
                        public void run() {
                            // Replies only while the client is still registered; the error
                            // branches and the end of the section update cancel this runnable with
                            // removeCallbacks.
                            if (clients.contains(client)) {
                                log.warn("Timeout of %d seconds has occured while fetching items for library, replying error", timeoutSeconds);
                                replyToClient(key, false, client, ReplyError.TIMEOUT.toString());
                            }
                        }
                    };
                    postDelayed(timeout, timeoutSeconds * 1000L);

                    // Data, load error and failure all lead to finishUpdate, so the section update
                    // still runs when the feeds file could not be loaded.
                    WatchedFile watchedFile = FlipboardManager.getInstance().watchFile("externalLibraryFeeds.json", new WatchedFile.Listener() {

                        @Override
                        public void onData(String key, byte[] data, boolean isChanged) {
                            MessengerService.log.debug("feeds file ready");
                            finishUpdate();
                        }

                        @Override
                        public void onLoadError(String err) {
                            MessengerService.log.warn("feeds file failed: %s", err);
                            finishUpdate();
                        }

                        @Override
                        public void onFailure(String reason) {
                            MessengerService.log.warn("feeds file maintenance: %s", reason);
                            finishUpdate();
                        }

                        // Builds the fetcher arguments from the register-time Bundle; a client
                        // with no stored Bundle is fetched with an empty map, so without the token
                        // too.
                        private void finishUpdate() {
                            FlipLog.MAIN.debug("doing the section update");
                            Bundle args = clientBundles.get(client);
                            Map<String, String> fetcherArgs = new ArrayMap<String, String>();
                            if (args != null) {
                                fetcherArgs.put("apic" ,args.getString("AppPackageName"));
                                fetcherArgs.put("apiv", args.getString("LibraryVersion"));
                                fetcherArgs.put("apit", triggerData.getString("token"));
                            }

                            // Without connectivity the timeout is cancelled and
                            // NO_NETWORK_CONNECTIVITY is sent at once.
                            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                                // A null section id falls to the else branch further down, which
                                // cancels the timeout and replies INVALID_ARGUMENTS.
                                String sectionId = FeedLibrary.getSectionId(categoryId, locale, contentType);
                                if (sectionId != null) {
                                    final IncomingHandler self = IncomingHandler.this;
                                    String pageKey = triggerData.getString("pageKey");
                                    if (sectionId == null) {
                                        FlipLog.MAIN.warn("Invalid section id for: %s" , key);
                                        self.getService().replyToClient(key, false, client, ReplyError.INVALID_ARGUMENTS.toString());
                                    } else {
                                        Section section = FlipboardManager.getInstance().getCurrentUser().findSection(sectionId);
                                        // A section the current user does not have yet is created,
                                        // marked as a library section and added to the user.
                                        if (section == null) {
                                            FlipLog.MAIN.warn("Adding section to Flipboard: " + key);
                                            section = new Section(sectionId, null, null, null, null, false);
                                            section.tocSection.setLibrarySection(true);
                                            FlipboardManager.getInstance().getCurrentUser().addSection(section);
                                        }
                                        // The observer is attached before the fetch call, so the
                                        // section's end events reach SectionUpdateListener, which
                                        // carries the timeout to cancel.
                                        section.addObserver(new SectionUpdateListener(self, client, key, timeout));
                                        // A page key loads more items after that page; otherwise
                                        // the whole section is refreshed with the fetcher
                                        // arguments.
                                        if (pageKey != null) {
                                            FeedUpdater.loadMore(section, pageKey, fetcherArgs);
                                        } else {
                                            FeedUpdater.refreshSectionWithMap(section, false, -1, fetcherArgs);
                                        }
                                    }
                                } else {
                                    removeCallbacks(timeout);
                                    MessengerService.this.replyToClient(key, false, client, ReplyError.INVALID_ARGUMENTS.toString());
                                }
                            } else {
                                removeCallbacks(timeout);
                                MessengerService.this.replyToClient(key, false, client, ReplyError.NO_NETWORK_CONNECTIVITY.toString());
                            }
                            feedsFile.removeListener(this);
                        }
                    });
                    watchedFile.refreshRequested = true;
                    watchedFile.fetch(false);
                }
                break;
            }
            default:
                // Unknown what codes go to the default Handler handling.
                super.handleMessage(msg);
            }
        }

        /**
         * Gives the static listener classes below a way to reach the outer service, its clients
         * and replyToClient.
         */
        final MessengerService getService() {
            return MessengerService.this;
        }
    }

    /**
     * Watches one section for one trigger; it reacts only to END_UPDATE, EXCEPTION and RELOGIN and
     * stays attached through any other update message.
     */
    static final class SectionUpdateListener implements Observer {
        final MessengerService.IncomingHandler handler;
        final Messenger client;
        final String key;
        final Runnable timeout;

        SectionUpdateListener(MessengerService.IncomingHandler handler, Messenger client, String key, Runnable timeout) {
            this.handler = handler;
            this.client = client;
            this.key = key;
            this.timeout = timeout;
        }

        @Override
        public final void onEvent(Object sender, Object event, Object value) {
            final Section section = (Section)sender;
            final Section.UpdateMessage message = (Section.UpdateMessage)event;
            if (message == Section.UpdateMessage.END_UPDATE || message == Section.UpdateMessage.EXCEPTION || message == Section.UpdateMessage.RELOGIN) {
                // Detached before the reply is posted, so a later update of the same section does
                // not reply to this trigger again.
                section.removeObserver(this);
                // The reply is moved to the UI thread, where replyToClient requires it to run and
                // where the timeout was posted.
                FlipboardManager.getInstance().runOnUiThread(new UpdateEndRunnable(this, message, section));
            }
        }

        static final class UpdateEndRunnable implements Runnable {
            final SectionUpdateListener listener;
            final Section.UpdateMessage message;
            final Section section;

            UpdateEndRunnable(SectionUpdateListener listener, Section.UpdateMessage message, Section section) {
                this.listener = listener;
                this.message = message;
                this.section = section;
            }

            @Override
            public final void run() {
                // If the timeout has already run, this cancel does nothing and the reply below is
                // still sent.
                this.listener.handler.removeCallbacks(this.listener.timeout);
                // A client that unregistered meanwhile gets no reply.
                if (this.listener.handler.getService().clients.contains(this.listener.client)) {
                    if (this.message == Section.UpdateMessage.END_UPDATE) {
                        // On success the section picks a new TOC item before the client is told
                        // result true.
                        this.section.pickNewTocItem();
                        this.listener.handler.getService().replyToClient(this.listener.key, true, this.listener.client, null);
                    } else if (this.message == Section.UpdateMessage.EXCEPTION || this.message == Section.UpdateMessage.RELOGIN) {
                        // A failed update sends the enum name, EXCEPTION or RELOGIN, as the error
                        // message.
                        this.listener.handler.getService().replyToClient(this.listener.key, false, this.listener.client, this.message.toString());
                    }
                }
            }
        }
    }

    /**
     * Sends a what 3 message whose replyTo is this service's Messenger, with responseKey and
     * result; errorMessage is put only when result is false, so a success reply has no such key.
     */
    final void replyToClient(String key, boolean result, Messenger client, String errorMessage) {
        FlipboardUtils.checkUiThread("MessengerService:reply");

        try {
            Message msg = Message.obtain(null, 3);
            msg.replyTo = messenger;
            Bundle argsReply = new Bundle();
            argsReply.putString("responseKey", key );
            argsReply.putBoolean("result", result);
            if (!result) {
                argsReply.putString("errorMessage", errorMessage );
            }
            msg.setData(argsReply);
            client.send(msg);
        } catch (RemoteException e) {
            log.warn("Message not recieved");
            FlipLog.MAIN.errorThrowable(e);
        }
    }
}
