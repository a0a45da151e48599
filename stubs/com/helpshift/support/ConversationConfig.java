// Stand-in for the help-centre SDK's ConversationConfig (the SDK is not served by any registry),
// written from its callers (SupportSession, AttachmentManager, ConversationCreateHandler): the
// stored state of the conversations, one shared-preferences file. Conversations are kept per
// profile as a JSON array, drafts per profile or user key, and the attachment cache as a JSON
// object of attachment id to local file path.
package com.helpshift.support;

import android.content.Context;
import android.content.SharedPreferences;

import com.helpshift.util.CacheNotifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ConversationConfig {
    public final SharedPreferences preferences;

    ConversationConfig(Context context) {
        preferences = context.getSharedPreferences("__hs__conversations", Context.MODE_PRIVATE);
    }

    public final void setCreatedAt(String createdAt, String profileId) {
        preferences.edit().putString("createdAt_" + profileId, createdAt).apply();
    }

    /** The stored conversations of a profile; an empty array when there are none. */
    public final JSONArray getIssues(String profileId) throws JSONException {
        return new JSONArray(preferences.getString("issues_" + profileId, "[]"));
    }

    /**
     * Stores the given conversations of a profile: merged in by "id" (a stored one with the same
     * id is replaced) or, without merge, instead of the stored ones. With notify, listeners of
     * "__hs__db_issues" are told.
     */
    public final void storeIssues(JSONArray issues, String profileId, boolean merge, boolean notify) throws JSONException {
        JSONArray stored = merge ? getIssues(profileId) : new JSONArray();
        for (int i = 0; i < issues.length(); i++) {
            JSONObject issue = issues.getJSONObject(i);
            int at = stored.length();
            for (int j = 0; j < stored.length(); j++) {
                if (stored.getJSONObject(j).optString("id").equals(issue.optString("id"))) {
                    at = j;
                    break;
                }
            }
            stored.put(at, issue);
        }
        preferences.edit().putString("issues_" + profileId, stored.toString()).apply();
        if (notify) {
            CacheNotifier.notifyChanged("__hs__db_issues", null);
        }
    }

    public final void setReplyText(String text, String profileId) {
        preferences.edit().putString("replyText_" + profileId, text).apply();
    }

    public final void setIssueText(String text, String userKey) {
        preferences.edit().putString("issueText_" + userKey, text).apply();
    }

    public final void setIssueDetail(String text, String userKey) {
        preferences.edit().putString("issueDetail_" + userKey, text).apply();
    }

    /** The conversation the pending screenshot belongs to. */
    public final void setAttachmentIssueId(String issueId) {
        preferences.edit().putString("attachmentIssueId", issueId).apply();
    }

    public final void saveAttachmentKey(String attachmentId, String key) {
        preferences.edit().putString("attachmentKey_" + attachmentId, key).apply();
    }

    /** Attachment id to local file path; a broken stored value reads as empty. */
    public final JSONObject getCachedAttachments() {
        try {
            return new JSONObject(preferences.getString("cachedAttachments", "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public final synchronized void setCachedAttachment(String attachmentId, String path) throws JSONException {
        JSONObject cached = getCachedAttachments();
        cached.put(attachmentId, path);
        preferences.edit().putString("cachedAttachments", cached.toString()).apply();
    }

    public final synchronized void removeCachedAttachment(String attachmentId) {
        JSONObject cached = getCachedAttachments();
        cached.remove(attachmentId);
        preferences.edit().putString("cachedAttachments", cached.toString()).apply();
    }

    public final void setSdkLanguage(String language) {
        preferences.edit().putString("sdkLanguage", language).apply();
    }

    /** The calls that found no help desk, kept per language; empty when there are none. */
    public final synchronized JSONArray getFailedApiCalls(String language) {
        try {
            return new JSONArray(preferences.getString("failedApiCalls_" + language, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    public final synchronized void setFailedApiCalls(JSONArray calls, String language) {
        preferences.edit().putString("failedApiCalls_" + language, calls.toString()).apply();
    }

    /** Keeps a call that found no help desk, to be sent again at the next session. */
    final synchronized void keep(int method, String path, java.util.Map<String, String> params) {
        try {
            String language = preferences.getString("sdkLanguage", com.helpshift.network.config.api.ApiConfig.getLanguage());
            JSONObject call = new JSONObject().put("method", method).put("path", path)
                    .put("params", new JSONObject(params)).put("retryCount", 0);
            setFailedApiCalls(getFailedApiCalls(language).put(call), language);
        } catch (JSONException e) {
            // a call that can't be written down is not retried
        }
    }

    public final void setLastErrorReportedTime(long time) {
        preferences.edit().putLong("lastErrorReportedTime", time).apply();
    }

    /** Server time minus device time in seconds, as the help desk's last answer told. */
    public final float getServerTimeDelta() {
        return preferences.getFloat("serverTimeDelta", 0f);
    }

    public final String getEmail(String profileId) {
        return preferences.getString("email_" + profileId, null);
    }

    public final String getDomain(String profileId) {
        return preferences.getString("domain_" + profileId, null);
    }
}
