/*
 * Part of the content server stand-in (ContentServer): the calls of linked services, read later,
 * compose and web-login authorization. The services of services.json other than the big third
 * parties are the stand-in's own: their web login page (/v1/users/services) and xauthLogin take any
 * username with a non-empty password (the first password given for a username is the one it keeps)
 * and link the account; Twitter, Facebook and Google answer that signing in is not available, as
 * their SDK stand-ins do. It keeps each user's linked and read-later services, the posts and saved
 * items sent, short links, reserved image links and authorized web-login tokens.
 */
package flipboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

final class ServiceCalls {

    static final int ERROR_CANCELLED = 1103;
    /** Third parties whose sign-in is not available here. */
    static final List<String> UNAVAILABLE = Arrays.asList("twitter", "facebook", "googleplus", "youtube");

    private final ContentServer server;
    private final JsonObject config;

    ServiceCalls(ContentServer server) throws IOException {
        this.server = server;
        config = ContentServer.readResource("data/static/services.json").getAsJsonObject();
        server.register("v1/users/services", true, this::loginPage);
        server.register("v1/users/xauthLogin", true, this::xauthLogin);
        server.register("v1/flipboard/removeService", true, this::removeService);
        server.register("v1/social/save", true, this::save);
        server.register("v1/social/shareWithComment", true, this::compose);
        server.register("v1/social/shortenURL", true, this::shortenUrl);
        server.register("v1/flipboard/authorizeToken", true, this::authorizeToken);
    }

    /** The service's entry in services.json, and whether it is a read-later one; null when unknown. */
    private JsonObject service(String id, boolean[] readLater) {
        for (String list : new String[]{"services", "readLaterServices"}) {
            for (JsonElement e : config.getAsJsonArray(list)) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    readLater[0] = list.equals("readLaterServices");
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    // ---- linking a service

    /**
     * GET: the login page of the service (loginService); POST: its form, answered by a redirect to
     * flipboard://yoyo?json= with the user info (the app reads the result from that URL).
     */
    JsonObject loginPage(ContentServer.Request request, ContentServer.Account account) throws IOException {
        String id = request.param("loginService");
        JsonObject answer = null;
        String form = null;
        if (service(id, new boolean[1]) == null || id.equals("flipboard")) {
            answer = ContentServer.failure(404, "Unknown service " + id);
        } else if (UNAVAILABLE.contains(id)) {
            answer = ContentServer.failure(ContentServer.ERROR_NOT_SIGNED_IN, "Signing in with " + id + " is not available");
        } else if (request.method.equals("POST")) {
            answer = link(account, id, request.param("username"), request.param("password"));
            if (!answer.get("success").getAsBoolean()) {
                form = answer.get("errormessage").getAsString();
                answer = null;
            }
        } else {
            form = "";
        }
        if (answer != null && request.method.equals("POST")) {
            request.exchange.getResponseHeaders().set("Location", yoyo(answer));
            ContentServer.send(request.exchange, 302, "text/plain", new byte[0]);
            return null;
        }
        String body = answer != null
                ? "<p>" + html(answer.get("errormessage").getAsString()) + "</p><a href=\"" + html(yoyo(answer)) + "\">OK</a>"
                : "<p>" + html(form) + "</p><form method=\"post\" action=\"/v1/users/services/" + account.uid + "\">"
                + "<input type=\"hidden\" name=\"loginService\" value=\"" + html(id) + "\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\"><button>Sign in</button></form>"
                + "<a href=\"" + html(yoyo(ContentServer.failure(ERROR_CANCELLED, "Cancelled"))) + "\">Cancel</a>";
        ContentServer.send(request.exchange, 200, "text/html; charset=utf-8",
                ("<html><body><h1>" + html(id) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
        return null;
    }

    static String yoyo(JsonObject answer) {
        return "flipboard://yoyo?json=" + ContentServer.encode(ContentServer.GSON.toJson(answer));
    }

    static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The native (username and password) sign-in of a service. */
    JsonObject xauthLogin(ContentServer.Request request, ContentServer.Account account) {
        String id = request.param("loginService");
        if (service(id, new boolean[1]) == null || UNAVAILABLE.contains(id) || id.equals("flipboard")) {
            return ContentServer.failure(ContentServer.ERROR_NOT_SIGNED_IN, "Signing in with " + id + " is not available");
        }
        return link(account, id, request.param("username"), request.param("password"));
    }

    /** Links the service's user to the account; the answer is the user info with it. */
    private JsonObject link(ContentServer.Account account, String id, String username, String password) {
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            return ContentServer.failure(ContentServer.ERROR_WRONG_PASSWORD, "Enter a username and a password");
        }
        String login = id + "/" + username.trim().toLowerCase();
        String hash = ContentServer.hash(login, password);
        String known = server.stored.serviceLogins.get(login);
        if (known != null && !known.equals(hash)) {
            return ContentServer.failure(ContentServer.ERROR_WRONG_PASSWORD, "The password is not correct");
        }
        server.stored.serviceLogins.put(login, hash);
        boolean[] readLater = new boolean[1];
        service(id, readLater);
        unlink(account, id);
        JsonObject linked = new JsonObject();
        linked.addProperty("service", id);
        linked.addProperty("userid", ContentServer.hex(ContentServer.digest("SHA-1", login.getBytes(StandardCharsets.UTF_8))).substring(0, 12));
        linked.addProperty("remoteid", login);
        linked.addProperty("screenname", username.trim());
        linked.addProperty("name", username.trim());
        (readLater[0] ? account.readLaterServices : account.services).add(linked);
        server.save();
        return server.userInfo(account);
    }

    private static boolean unlink(ContentServer.Account account, String id) {
        boolean removed = false;
        for (JsonArray list : new JsonArray[]{account.services, account.readLaterServices}) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (list.get(i).getAsJsonObject().get("service").getAsString().equals(id)) {
                    list.remove(i);
                    removed = true;
                }
            }
        }
        return removed;
    }

    static JsonObject linked(ContentServer.Account account, String id) {
        for (JsonArray list : new JsonArray[]{account.services, account.readLaterServices}) {
            for (JsonElement e : list) {
                if (e.getAsJsonObject().get("service").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }

    JsonObject removeService(ContentServer.Request request, ContentServer.Account account) {
        if (!unlink(account, request.param("service"))) {
            return ContentServer.failure(400, "No linked account for " + request.param("service"));
        }
        server.save();
        return ContentServer.success();
    }

    /** The linked service's lists: the posts the user sent to it. */
    JsonObject sectionList(ContentServer.Request request, ContentServer.Account account) {
        String pageKey = String.valueOf(request.param("pageKey"));
        String id = pageKey.replaceAll("^.*[?&]service=([^&]*).*$", "$1");
        JsonObject linked = linked(account, id);
        if (linked == null) {
            return ContentServer.failure(400, "No linked account for " + id);
        }
        JsonArray results = new JsonArray();
        JsonObject posts = new JsonObject();
        posts.addProperty("type", "feed");
        posts.addProperty("service", id);
        posts.addProperty("remoteid", id + "/posts/" + linked.get("userid").getAsString());
        posts.addProperty("title", "Posts");
        results.add(posts);
        JsonObject answer = ContentServer.success();
        answer.add("results", results);
        return answer;
    }

    // ---- read later, compose

    /** Saves the item to the user's read-later service. */
    JsonObject save(ContentServer.Request request, ContentServer.Account account) {
        String id = request.param("service");
        boolean[] readLater = new boolean[1];
        if (service(id, readLater) == null || !readLater[0] || linked(account, id) == null) {
            return ContentServer.failure(400, "No read-later account for " + id);
        }
        if (request.param("url") == null) {
            return ContentServer.failure(400, "No url sent");
        }
        JsonObject saved = new JsonObject();
        saved.addProperty("service", id);
        saved.addProperty("url", request.param("url"));
        saved.addProperty("title", request.param("title"));
        saved.addProperty("oid", request.param("oid"));
        account.saved.add(saved);
        server.save();
        return ContentServer.success();
    }

    /**
     * A post (compose: message; shareWithComment: text about oid) to a linked service. A service
     * that is not linked (any more) answers relogin for it, as the app expects.
     */
    JsonObject compose(ContentServer.Request request, ContentServer.Account account) {
        String id = request.param("service");
        String message = request.param(request.param("message") != null ? "message" : "text");
        if (!"flipboard".equals(id) && linked(account, id) == null) {
            JsonObject answer = ContentServer.failure(ContentServer.ERROR_NOT_SIGNED_IN, "Sign in to " + id + " again");
            JsonObject target = new JsonObject();
            target.addProperty("action", "relogin");
            target.addProperty("service", id);
            JsonObject targets = new JsonObject();
            targets.add(String.valueOf(id), target);
            answer.add("targetResponses", targets);
            return answer;
        }
        if ((message == null || message.trim().isEmpty()) && request.param("url") == null) {
            return ContentServer.failure(400, "Nothing to post");
        }
        JsonObject post = new JsonObject();
        post.addProperty("id", account.uid + "-post-" + (account.posts.size() + 1));
        post.addProperty("service", id);
        post.addProperty("message", message);
        post.addProperty("url", request.param("url"));
        post.addProperty("oid", request.param("oid"));
        post.addProperty("sectionid", request.param("sectionid"));
        JsonArray targets = new JsonArray();
        for (String target : request.params("target")) {
            targets.add(target);
        }
        post.add("targets", targets);
        account.posts.add(post);
        server.save();
        JsonObject answer = ContentServer.success();
        answer.add("result", post.get("id"));
        return answer;
    }

    /** A short link on this server for the url (the same one each time it is asked). */
    JsonObject shortenUrl(ContentServer.Request request, ContentServer.Account account) {
        String url = request.param("url");
        if (url == null || !url.matches("(?i)https?://\\S+")) {
            return ContentServer.failure(400, "Not a web address: " + url);
        }
        int index = server.stored.shortLinks.indexOf(url);
        if (index < 0) {
            server.stored.shortLinks.add(url);
            index = server.stored.shortLinks.size() - 1;
            server.save();
        }
        JsonObject answer = ContentServer.success();
        answer.addProperty("result", request.host() + "/s/" + Integer.toString(index + 1, 36));
        JsonObject meta = new JsonObject();
        meta.addProperty("url", url);
        answer.add("meta", meta);
        return answer;
    }

    // ---- web login

    /** Signs the web session that showed the token (as a code or link) in as this user; once per token. */
    JsonObject authorizeToken(ContentServer.Request request, ContentServer.Account account) {
        String token = request.param("token");
        if (token == null || token.trim().isEmpty()) {
            return ContentServer.failure(400, "No token sent");
        }
        if (server.stored.authorizedTokens.containsKey(token)) {
            return ContentServer.failure(400, "This code was used already");
        }
        server.stored.authorizedTokens.put(token, account.uid);
        server.save();
        return ContentServer.success();
    }
}
