/*
 * Handles a successful screenshot upload. It tracks an analytics "m" event carrying the first
 * attachment's URL and the issue id. It then updates the referred message if the response names
 * one, and refreshes conversations with two ReportingDoneHandlers that end the reporting state.
 * The two steps are in separate try blocks, so a malformed attachment list does not stop the
 * refresh.
 */
package com.helpshift.support.handlers;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.helpshift.support.AnalyticsTracker;
import com.helpshift.support.SessionRegistry;
import com.helpshift.support.SupportSession;
import com.helpshift.support.storage.ConversationStorage;
import com.helpshift.util.HSLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class ScreenshotUploadSuccessHandler extends Handler {
    /**
     * Callbacks that create the handlers used after the upload
     */
    private UploadSuccessListener callbacks;
    private SessionRegistry.SessionHandle session;
    private SupportSession store;
    private String issueId;
    private String screenshotPath;

    /**
     * Creates a new ScreenshotUploadSuccessHandler
     * @param store the SupportSession object to store values in
     * @param callbacks the Callbacks object
     */
    ScreenshotUploadSuccessHandler(SupportSession store, String issueId, String screenshotPath,
            UploadSuccessListener callbacks) {
        this.store = store;
        this.session = SessionRegistry.getSession();
        this.issueId = issueId;
        this.screenshotPath = screenshotPath;
        this.callbacks = callbacks;
    }

    @Override
    public final void handleMessage(Message msg) {
        HashMap map = (HashMap) msg.obj;
        JSONObject response = (JSONObject) map.get("response");

        // Add events to analytics
        try {
            JSONObject attachmentData = new JSONObject();
            attachmentData.put("type", "url");
            attachmentData.put("body",
                    response.getJSONObject("meta").getJSONArray("attachments").getJSONObject(0).getString("url"));
            attachmentData.put("id", issueId);
            AnalyticsTracker.trackEvent("m", attachmentData);
        }
        catch (JSONException e) {
            HSLogger.log("HelpShift_UploadSucc", "ScreenshotUploadSuccessHandler, error adding event", e, null);
        }

        try {
            // getString throws when "refers" is absent, which also skips the refresh below.
            String refersId = response.getJSONObject("meta").getString("refers");
            if (!TextUtils.isEmpty(refersId)) {
                ConversationStorage.updateReferredMessage(refersId);
            }
            // Two separate ReportingDoneHandler instances are passed. Each one notifies complete,
            // clears the reporting flag and then notifies start.
            store.refreshConversations(
                    callbacks.createReportingDoneHandler(),
                    callbacks.createReportingDoneHandler());
        } catch (JSONException e) {
            HSLogger.log("HelpShift_UploadSucc", "ScreenshotUploadSuccessHandler, error handling message.", e, null);
        }
    }

    interface UploadSuccessListener {
        ReportingDoneHandler createReportingDoneHandler();
    }
}
