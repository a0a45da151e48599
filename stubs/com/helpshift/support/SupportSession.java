// Stand-in for the help-centre SDK's SupportSession (the SDK is not served by any registry),
// written from its callers (the handlers of com.helpshift.support.handlers, AttachmentManager,
// ConversationPoller). It holds the current profile (saved through ProfileDao) and the
// conversation settings, and makes the help desk's API calls through ConnectionTransport on the
// help centre's runner thread. Each answer goes to the success handler as a HashMap with "status"
// and the parsed JSON under "response", or to the failure handler with "status" alone (-1 when no
// reply came).
package com.helpshift.support;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.helpshift.exceptions.SupportException;
import com.helpshift.i.info.InstallInfo;
import com.helpshift.network.config.api.ApiConfig;
import com.helpshift.support.storage.config.SettingsMap;
import com.helpshift.network.ConnectionTransport;
import com.helpshift.network.HttpTransport;
import com.helpshift.network.exception.ApiException;
import com.helpshift.network.request.HttpRequest;
import com.helpshift.network.response.ApiResponse;
import com.helpshift.support.models.UserIdentity;
import com.helpshift.support.storage.ProfileDao;
import com.helpshift.threading.RunnerProvider;
import com.helpshift.util.HSLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public final class SupportSession {
    private static final HttpTransport transport = new ConnectionTransport();

    public final ConversationConfig settings;
    public final SupportStorage storage;
    private final ProfileDao profiles;
    private final UserIdentity profile;

    public SupportSession(Context context) {
        settings = new ConversationConfig(context);
        storage = new SupportStorage(settings.preferences);
        profiles = new ProfileDao(context);
        String identifier = settings.preferences.getString("identifier", null);
        UserIdentity saved = profiles.getProfile(identifier);
        profile = saved != null ? saved : new UserIdentity(identifier);
    }

    public final String getProfileId() {
        return profile.profileId;
    }

    public final void setProfileId(String profileId) {
        profile.profileId = profileId;
    }

    /** The key the drafts of this user are kept under. */
    public final String getUserKey() {
        return profile.getUniqueKey();
    }

    public final void setIdentifier(String identifier) {
        profile.identifier = identifier;
        settings.preferences.edit().putString("identifier", identifier).apply();
    }

    public final void setName(String name) {
        profile.name = name;
    }

    public final void saveProfile() {
        profiles.saveProfile(profile);
    }

    /** Sends the profile's name, email and identifier to the help desk. */
    public final void syncProfile(Handler success, Handler failure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("identifier", profile.identifier);
        params.put("name", profile.name);
        params.put("email", profile.email);
        call(1, "/profiles/" + profile.profileId + "/", params, new HashMap<String, Object>(), null, success, failure);
    }

    /** Opens a conversation with its first message; the profile must exist on the help desk. */
    public final void createConversation(Handler success, Handler failure, String messageText, HashMap meta) throws SupportException {
        if (TextUtils.isEmpty(profile.profileId)) {
            throw new SupportException("No profile to create the conversation for");
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("profile-id", profile.profileId);
        params.put("message-text", messageText);
        params.put("meta", meta == null ? "{}" : new JSONObject(meta).toString());
        HashMap<String, Object> result = new HashMap<String, Object>();
        result.put("message-text", messageText);
        call(1, "/issues/", params, result, null, success, failure);
    }

    /** Creates the profile on the help desk; the handler gets its id. */
    public final void createProfile(Handler success, Handler failure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("identifier", profile.identifier);
        params.put("name", profile.name);
        params.put("email", profile.email);
        call(1, "/profiles/", params, new HashMap<String, Object>(), null, success, failure);
    }

    public final void registerDeviceToken(String token) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("token", token);
        params.put("profile-id", profile.profileId);
        call(1, "/devices/", params, new HashMap<String, Object>(), null, null, null);
    }

    /** The FAQ sections with their questions. */
    public final void fetchFaqs(Handler success, Handler failure) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("language", getSdkLanguage());
        call(0, "/faqs/", params, new HashMap<String, Object>(), null, success, failure);
    }

    /** Sends a text message to a conversation. */
    public final void sendMessage(Handler success, Handler failure, String issueId, String body) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("profile-id", profile.profileId);
        params.put("message-text", body);
        params.put("type", "txt");
        call(1, "/issues/" + issueId + "/messages/", params, new HashMap<String, Object>(), null, success, failure);
    }

    /** Sends a request as it is; the handler gets the answer's status. */
    public final void send(HttpRequest request, Handler handler) {
        call(request.method, request.path, request.getParams(), new HashMap<String, Object>(), null, handler, handler);
    }

    /** The help desk's config for this app; the success handler gets the config object itself. */
    public final void fetchConfig(final Handler success, Handler failure) throws JSONException {
        Map<String, String> params = new HashMap<String, String>();
        params.put("language", ApiConfig.getLanguage());
        call(0, "/config/", params, new HashMap<String, Object>(), new OnResponse() {
            @Override
            public void handle(Object response) {
                success.obtainMessage(0, response).sendToTarget();
            }
        }, null, failure);
    }

    /** The language the help desk answers in: the one its config named, else the device's. */
    public final String getSdkLanguage() {
        return settings.preferences.getString("sdkLanguage", ApiConfig.getLanguage());
    }

    /** One more app session towards the review prompt. */
    public final void updateReviewCounter() {
        settings.preferences.edit().putInt("reviewCounter", settings.preferences.getInt("reviewCounter", 0) + 1).apply();
    }

    /**
     * The review prompt shows once, when the help desk's config turns it on ("pr": "s" true) and
     * the app has had "f" sessions since.
     */
    public final boolean shouldShowReviewPrompt() {
        Object review = SettingsMap.values.get("pr");
        if (!(review instanceof JSONObject) || !((JSONObject) review).optBoolean("s", false)
                || settings.preferences.getBoolean("reviewShown", false)) {
            return false;
        }
        boolean due = settings.preferences.getInt("reviewCounter", 0) >= ((JSONObject) review).optInt("f", 1);
        if (due) {
            settings.preferences.edit().putBoolean("reviewShown", true).apply();
        }
        return due;
    }

    /** Sends again the calls that found no help desk; those answered are dropped from the list. */
    public final void retryFailedApis() {
        String language = getSdkLanguage();
        JSONArray failed = settings.getFailedApiCalls(language);
        settings.setFailedApiCalls(new JSONArray(), language);
        for (int i = 0; i < failed.length(); i++) {
            JSONObject stored = failed.optJSONObject(i);
            if (stored != null) {
                retry(stored, language);
            }
        }
    }

    private void retry(final JSONObject stored, final String language) {
        Map<String, String> params = new HashMap<String, String>();
        JSONObject storedParams = stored.optJSONObject("params");
        if (storedParams != null) {
            for (java.util.Iterator<String> keys = storedParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, storedParams.optString(key));
            }
        }
        call(stored.optInt("method", 1), stored.optString("path"), params, new HashMap<String, Object>(), null, null,
                new Handler(android.os.Looper.getMainLooper()) {
                    @Override
                    public void handleMessage(android.os.Message msg) {
                        if (Integer.valueOf(-1).equals(((Map) msg.obj).get("status"))) {
                            try {
                                stored.put("retryCount", stored.optInt("retryCount", 0) + 1);
                            } catch (JSONException e) {
                                return;
                            }
                            settings.setFailedApiCalls(settings.getFailedApiCalls(language).put(stored), language);
                        }
                    }
                });
    }

    /** A screenshot that did not reach the help desk (uploadAttachment) is sent again. */
    public final void retryPendingRequests() {
        String issueId = settings.preferences.getString("attachmentIssueId", null);
        String path = settings.preferences.getString("pendingScreenshot", null);
        if (!TextUtils.isEmpty(issueId) && !TextUtils.isEmpty(path)) {
            uploadAttachment(null, null, profile.profileId, issueId, "", "sc", issueId + "_screenshot", path);
        }
    }

    /** The first session of this install is reported once. */
    public final void reportSessionConversion() {
        if (!settings.preferences.getBoolean("sessionConverted", false)) {
            settings.preferences.edit().putBoolean("sessionConverted", true).apply();
            AnalyticsTracker.trackEvent("sc", new JSONObject());
        }
    }

    public final void reportEvents(JSONArray events) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("e", events.toString());
        call(1, "/events/", params, new HashMap<String, Object>(), null, null, null);
    }

    public final void sendCrashLogs(List<InstallInfo> errors) {
        JSONArray logs = new JSONArray();
        for (InstallInfo info : errors) {
            logs.put(new JSONObject(new HashMap<String, String>() {{
                put("app_id", info.appId);
                put("device_id", info.deviceId);
                put("platform", info.platform);
                put("language", info.language);
                put("sdk_version", info.sdkVersion);
            }}));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("logs", logs.toString());
        call(1, "/errors/", params, new HashMap<String, Object>(), null, null, null);
    }

    /** The profile now has a conversation: it is kept with its identifier and name. */
    public final void onConversationCreated() {
        saveProfile();
    }

    /** Sends a message of the given type to a conversation with the file at filePath attached. */
    public final void uploadAttachment(Handler success, Handler failure, String profileId, String issueId,
            String body, String type, String refers, String filePath) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("profile-id", profileId);
        params.put("message-text", body);
        params.put("type", type);
        params.put("refers", refers);
        try {
            params.put("screenshot", readBase64(new File(filePath)));
        } catch (IOException e) {
            HSLogger.log("HelpShiftDebug", "Screenshot can't be read: " + filePath, e);
            HashMap<String, Object> result = new HashMap<String, Object>();
            result.put("status", -1);
            if (failure != null) {
                failure.obtainMessage(0, result).sendToTarget();
            }
            return;
        }
        // Kept until the help desk has it, so the next session sends it again (retryPendingRequests).
        settings.preferences.edit().putString("pendingScreenshot", filePath).putString("attachmentIssueId", issueId).apply();
        call(1, "/issues/" + issueId + "/messages/", params, new HashMap<String, Object>(), new OnResponse() {
            @Override
            public void handle(Object response) {
                settings.preferences.edit().remove("pendingScreenshot").apply();
            }
        }, success, failure);
    }

    /** Fetches all conversations of the profile and replaces the stored ones. */
    public final void refreshConversations(Handler success, Handler failure) {
        final String profileId = profile.profileId;
        Map<String, String> params = new HashMap<String, String>();
        params.put("profile-id", profileId);
        call(0, "/issues/", params, new HashMap<String, Object>(), new OnResponse() {
            @Override
            public void handle(Object response) throws JSONException {
                settings.storeIssues(issuesOf(response), profileId, false, true);
            }
        }, success, failure);
    }

    /**
     * Fetches the conversations changed since the newest stored one and merges them in. Without a
     * profile there is nothing to poll.
     */
    public final void poll(Handler success, Handler failure) throws JSONException {
        final String profileId = profile.profileId;
        if (TextUtils.isEmpty(profileId)) {
            return;
        }
        String since = "";
        JSONArray stored = settings.getIssues(profileId);
        for (int i = 0; i < stored.length(); i++) {
            String updatedAt = stored.getJSONObject(i).optString("updated_at", "");
            if (updatedAt.compareTo(since) > 0) {
                since = updatedAt;
            }
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("profile-id", profileId);
        params.put("updated-since", since);
        call(0, "/issues/", params, new HashMap<String, Object>(), new OnResponse() {
            @Override
            public void handle(Object response) throws JSONException {
                settings.storeIssues(issuesOf(response), profileId, true, true);
            }
        }, success, failure);
    }

    private static JSONArray issuesOf(Object response) {
        if (response instanceof JSONArray) {
            return (JSONArray) response;
        }
        JSONArray issues = ((JSONObject) response).optJSONArray("issues");
        return issues != null ? issues : new JSONArray();
    }

    private static String readBase64(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n == -1) {
                    throw new IOException("Short read of " + file);
                }
                read += n;
            }
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } finally {
            in.close();
        }
    }

    /** Where the calls that found no help desk are kept (the session of the installed app). */
    static ConversationConfig failedCalls;

    /** Work done with a successful answer on the runner thread, before the success handler hears of it. */
    interface OnResponse {
        void handle(Object response) throws JSONException;
    }

    /**
     * Runs one API call on the runner thread. The answer is put in result (with whatever the
     * caller put there already) and sent to success or failure; either handler may be null.
     */
    static void call(final int method, final String path, final Map<String, String> params,
            final HashMap<String, Object> result, final OnResponse onResponse,
            final Handler success, final Handler failure) {
        RunnerProvider.RunnerHolder.get().post(new Runnable() {
            @Override
            public final void run() {
                result.put("status", -1);
                try {
                    ApiResponse response = transport.send(new HttpRequest(method, path, params));
                    result.put("status", response.statusCode);
                    if (response.statusCode >= 200 && response.statusCode < 300) {
                        Object json = response.body.trim().isEmpty() ? new JSONObject() : new JSONTokener(response.body).nextValue();
                        result.put("response", json);
                        if (onResponse != null) {
                            onResponse.handle(json);
                        }
                        if (success != null) {
                            success.obtainMessage(0, result).sendToTarget();
                        }
                        return;
                    }
                } catch (ApiException e) {
                    HSLogger.log("HelpShiftDebug", "No reply for " + path, e);
                } catch (JSONException e) {
                    HSLogger.log("HelpShiftDebug", "Unreadable reply for " + path, e);
                }
                if (method == 1 && Integer.valueOf(-1).equals(result.get("status")) && failedCalls != null) {
                    failedCalls.keep(method, path, params);
                }
                if (failure != null) {
                    failure.obtainMessage(0, result).sendToTarget();
                }
            }
        });
    }
}
