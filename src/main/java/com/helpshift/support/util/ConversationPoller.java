/*
 * Sets up a repeating poll on its own background thread.
 */
package com.helpshift.support.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.helpshift.support.SupportSession;

import org.json.JSONException;

public final class ConversationPoller {
    public boolean running = false;

    public final Handler pollHandler;

    public final Runnable pollTask;

    public ConversationPoller(final Handler handler, final Handler callbackHandler, final SupportSession session) {
        final int pollTime = 3;
        HandlerThread thread = new HandlerThread("ConversationsPoller");
        thread.start();
        pollHandler = new Handler(thread.getLooper());
        // Each run calls session.poll with both handlers and then reposts itself 3000 ms later
        // (pollTime 3 × 1000), so once posted to pollHandler it repeats until it is removed. A
        // JSONException is only printed and does not stop the loop.
        pollTask = new Runnable() {
            @Override
            public void run() {
                try {
                    session.poll(handler, callbackHandler);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pollHandler.postDelayed(pollTask, pollTime * 1000);
            }
        };
    }
}
