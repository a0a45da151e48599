/*
 * Handles the reply to a conversation-creation request. It reads the created issue from the
 * message's map under "response", stores the issue and its creation time for the current profile,
 * saves the identifier and name on the session, clears the draft reply, issue text and issue
 * detail, and sends the listener an empty message. It then tracks an analytics event whose "tt"
 * value is "c" for chat or "i" otherwise. If a screenshot path was given, it starts an attachment
 * upload whose success and fail handlers come from the callbacks; otherwise it clears the
 * reporting flag and notifies start. In both cases it ends by calling onConversationCreated.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.helpshift.support.AnalyticsTracker;
import com.helpshift.support.ConversationConfig;
import com.helpshift.support.SessionRegistry;
import com.helpshift.support.SupportSession;
import com.helpshift.support.issues.IssueFactory;
import com.helpshift.support.reports.ReportSummary;
import com.helpshift.support.storage.KeyValueStorage.MetricsStore;
import com.helpshift.util.HSLogger;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationCreateHandler extends Handler {
    /**
     * Callback interface for notifying SupportHandlerHub of state changes
     */
    interface ConversationCallbacks {
        void notifyStart();

        void notifyMessage(String errorMessage);

        ScreenshotUploadSuccessHandler createUploadSuccessHandler(String issueKey, String path);

        ScreenshotUploadFailHandler createUploadFailHandler(String messageId);
    }
    private ConversationCallbacks callbacks;
    private ConversationConfig config;
    private SessionRegistry.SessionHandle session;
    private SupportSession store;
    private String identifier;
    private String name;
    private String screenshotPath;

    /**
     * Creates a new CreateConversation handler
     * @param store session to update
     * @param identifier value stored as the identifier
     * @param name name
     * @param screenshotPath path of the screenshot to upload, if any
     * @param callbacks callback interface
     */
    ConversationCreateHandler(SupportSession store, String identifier, String name,
            String screenshotPath, ConversationCallbacks callbacks) {
        this.store = store;
        // The settings object is read once, at construction, so this handler keeps using that
        // object even if store.settings is later reassigned.
        this.config = store.settings;
        this.session = SessionRegistry.getSession();
        this.identifier = identifier;
        this.name = name;
        this.screenshotPath = screenshotPath;
        this.callbacks = callbacks;
    }

    @Override
    public final void handleMessage(Message msg) {
        try {
            // msg.obj must be a HashMap; a ClassCastException here is not caught by the
            // JSONException handler below.
            HashMap map = (HashMap) msg.obj;
            map.get("message-text");
            JSONObject issue = (JSONObject) map.get("response");
            // getString throws JSONException when "id" is missing, which skips every later step,
            // including the start notification.
            String issueId = issue.getString("id");
            // storeIssues takes an array, so the single created issue is wrapped in a one-element
            // array.
            JSONArray messages = new JSONArray();
            messages.put(issue);
            String profileId = store.getProfileId();
            String userKey = store.getUserKey();
            config.setCreatedAt(issue.getString("created_at"), profileId);
            config.storeIssues(messages, profileId, true, false);
            store.setIdentifier(identifier);
            store.setName(name);
            // The reply draft is cleared by profile id, while the issue text and detail are
            // cleared by user key.
            config.setReplyText("", profileId);
            config.setIssueText("", userKey);
            config.setIssueDetail("", userKey);

            // The empty string reaches the hub's notifyMessage, which forwards it to the
            // listener's onMessage.
            callbacks.notifyMessage("");

            // Analytics stuff
            JSONObject funnelData = new JSONObject();
            try {
                // optBoolean returns false when "chat?" is absent, so such an issue is tracked
                // with type "i".
                boolean isChat = issue.optBoolean("chat?", false);
                String converationType = isChat ? "c" : "i";
                funnelData.put("tt", converationType);
            }
            catch (JSONException e) {
                HSLogger.log("Helpshift_ConvSuccess", "CreateConversationSuccessHandler, error adding funnel events : ", e, null);
            }
            // The event is tracked even if adding "tt" failed, in which case funnelData is empty.
            AnalyticsTracker.trackEvent("p", funnelData);

            // Upload the attachment once the conversation exists
            if (!TextUtils.isEmpty(screenshotPath)) {
                config.setAttachmentIssueId(issueId);
                ReportSummary reportComponents = IssueFactory.create(issueId, screenshotPath, true);
                // Both handlers are built before the upload starts; the fail handler gets the
                // message id from the report summary so it can later mark that message as no
                // longer pending.
                store.uploadAttachment(
                        // handlers
                        callbacks.createUploadSuccessHandler(issueId, screenshotPath),
                        callbacks.createUploadFailHandler(reportComponents.messageId),
                        // data
                        store.getProfileId(),
                        issueId,
                        "",
                        "sc",
                        reportComponents.messageId,
                        reportComponents.filePath);
            }
            else {
                // Only the no-screenshot path clears the flag here; with an upload, the fail
                // handler or the ReportingDoneHandler created after a successful upload clears it.
                MetricsStore.getInstance().set("is_reporting_issue", false);
                callbacks.notifyStart();
            }

            // This runs right after the upload is started, not after it finishes.
            store.onConversationCreated();
        } catch (JSONException e) {
            HSLogger.log("Helpshift_ConvSuccess", "CreateConversationSuccessHandler, error handling message", e, null);
        }
    }
}
