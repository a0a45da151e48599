/*
 * Handles the reply to a profile-creation request. It stores the returned profile id, starts a
 * profile sync and saves the profile. When the sync reports back through an inner handler, that
 * handler creates the conversation with the saved message text and attributes. The callbacks
 * supply the conversation and status handlers, so each result goes back to the hub.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;

import com.helpshift.exceptions.SupportException;
import com.helpshift.support.SupportSession;
import com.helpshift.util.HSLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileCreateHandler extends Handler {
    /**
     * Callback interface for notifying SupportHandlerHub of state changes
     */
    public interface ProfileCallbacks {

        ConversationCreateHandler createConversationHandler(String message, String name,
                String screenshotPath);

        IssueStatusHandler createStatusHandler();
    }

    SupportSession store;
    String messageText;
    String name;
    String email;
    String screenshotPath;
    HashMap attributes;

    /**
     * Callbacks that create the follow-up handlers
     */
    ProfileCallbacks callbacks;

    public ProfileCreateHandler(SupportSession store, String messageText, String name,
            String email, String screenshotPath, HashMap attributes, ProfileCallbacks callbacks) {
        this.store = store;
        this.messageText = messageText;
        this.name = name;
        this.email = email;
        this.screenshotPath = screenshotPath;
        this.attributes = attributes;
        this.callbacks = callbacks;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            HashMap map = (HashMap) msg.obj;
            JSONObject response = (JSONObject) map.get("response");
            // get throws JSONException when "id" is missing; toString accepts a numeric id as well
            // as a string id.
            store.setProfileId(response.get("id").toString());
            // The no-argument Handler constructor binds to the Looper of the thread running this
            // method, so the sync reply is handled on that thread.
            Handler hander = new Handler() {
                @Override
                public final void handleMessage(Message msg) {
                    try {
                        // The arguments name, email and screenshotPath fill the hub's message,
                        // name and screenshotPath parameters. As a result,
                        // ConversationCreateHandler stores name as its identifier and email as its
                        // name.
                        store.createConversation(
                                callbacks.createConversationHandler(name, email, screenshotPath),
                                callbacks.createStatusHandler(),
                                messageText,
                                attributes);
                    } catch (SupportException e) {
                        HSLogger.log("HelpShift_ProfileSucc", "Something really foul has happened", e, null);
                    }
                }
            };
            // One status handler is created here for the sync, and a separate one for the
            // conversation request when the sync reply arrives.
            store.syncProfile(hander, callbacks.createStatusHandler());
            // saveProfile is called right after the sync is started, without waiting for its
            // reply.
            store.saveProfile();
        } catch (JSONException e) {
            HSLogger.log("HelpShift_ProfileSucc", "CreateProfileSuccessHandler, error handling message", e, null);
        }
    }
}
