/*
 * Stands in for the content API's calls for other apps, usage and push (a part of the content
 * server that ContentServer stands in for): API tokens handed to partner apps and their
 * conversion back to the user (getApiToken, convertToken: SstreamBroadcastReceiver), the usage
 * upload that UsageManager posts to the config's UsageV2Host (a deflated form field "data"
 * holding a JSON array of events), and the push registration of a device's GCM registration id
 * (registerNotification, unregisterNotification: GcmPushHandler). The library feeds file is a
 * static file (data/static/externalLibraryFeeds.json).
 */
package flipboard.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class PartnerCalls {

    private final ContentServer server;

    PartnerCalls(ContentServer server) {
        this.server = server;
        server.register("v1/users/getApiToken", true, this::apiToken);
        server.register("v1/users/convertToken", false, this::convertToken);
        server.register("v1/usage/upload", false, this::usage);
        server.register("v1/social/registerNotification", true, this::registerNotification);
        server.register("v1/social/unregisterNotification", false, this::unregisterNotification);
    }

    /** A new token for the client app, standing for the user and the device that asked. */
    private JsonObject apiToken(ContentServer.Request request, ContentServer.Account account) {
        if (request.param("client_id") == null) {
            return ContentServer.failure(400, "No client_id");
        }
        JsonObject token = new JsonObject();
        token.addProperty("userid", account.uid);
        token.addProperty("udid", request.param("udid") != null ? request.param("udid") : Long.toHexString(server.random.nextLong()));
        token.addProperty("tuuid", request.param("tuuid") != null ? request.param("tuuid") : Long.toHexString(server.random.nextLong()));
        String value = Long.toHexString(server.random.nextLong()) + Long.toHexString(server.random.nextLong());
        server.stored.apiTokens.add(value, token);
        server.save();
        JsonObject answer = ContentServer.success();
        // The app keeps both (FlipboardManager.fetchApiAccessToken) and hands them to partner apps.
        answer.addProperty("access_token", value);
        answer.addProperty("refresh_token", Long.toHexString(server.random.nextLong()));
        return answer;
    }

    /** The user id, device id and session id a token was issued for. */
    private JsonObject convertToken(ContentServer.Request request, ContentServer.Account account) {
        String token = request.param("token");
        JsonElement issued = token == null ? null : server.stored.apiTokens.get(token);
        if (issued == null) {
            return ContentServer.failure(ContentServer.ERROR_NOT_SIGNED_IN, "Unknown token");
        }
        JsonObject answer = ContentServer.success();
        for (String key : issued.getAsJsonObject().keySet()) {
            answer.add(key, issued.getAsJsonObject().get(key));
        }
        return answer;
    }

    /** Keeps the uploaded events (the form field "data", already inflated by Request). */
    private JsonObject usage(ContentServer.Request request, ContentServer.Account account) {
        String data = request.param("data");
        if (data == null) {
            return ContentServer.failure(400, "No usage data sent");
        }
        JsonElement events = new JsonParser().parse(data);
        if (!events.isJsonArray()) {
            return ContentServer.failure(400, "Usage data is not a list of events");
        }
        server.stored.usageEvents.addAll(events.getAsJsonArray());
        server.save();
        return ContentServer.success();
    }

    private JsonObject registerNotification(ContentServer.Request request, ContentServer.Account account) {
        String id = request.param("registrationId");
        if (id == null || id.isEmpty()) {
            return ContentServer.failure(400, "No registrationId");
        }
        account.pushRegistrationId = id;
        server.save();
        return ContentServer.success();
    }

    /** Forgets the device's registration id for whichever account had it (sent after the switch of user). */
    private JsonObject unregisterNotification(ContentServer.Request request, ContentServer.Account account) {
        String id = request.param("registrationId");
        for (ContentServer.Account registered : server.stored.accounts) {
            if (id != null && id.equals(registered.pushRegistrationId)) {
                registered.pushRegistrationId = null;
            }
        }
        server.save();
        return ContentServer.success();
    }
}
