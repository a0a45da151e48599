/*
 * Stands in for the help desk's server that the help-centre SDK (com.helpshift) talks to (the
 * installed domain: HelpshiftHelper.init, preference helpdesk_domain). No such server can be reached
 * here, so the tests and the start command run this one on 127.0.0.1 (a free port) beside the
 * content server. It serves the app's config and its FAQ sections and questions (data/helpdesk_faqs.json),
 * creates and updates profiles, takes new conversations and their messages (a screenshot too, kept
 * as bytes), answers the conversations of a profile (changed since a time), and keeps the events,
 * error logs and push tokens sent to it. Every answer is computed from the request and what was
 * stored, kept in memory.
 */
package flipboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class HelpDeskServer implements Closeable {

    /** A conversation as stored: its JSON (what the SDK is answered) and its screenshots' bytes. */
    public static final class Issue {
        public final JsonObject json;
        public final List<byte[]> screenshots = new ArrayList<byte[]>();

        Issue(JsonObject json) {
            this.json = json;
        }

        /** The texts of its messages, oldest first. */
        public List<String> texts() {
            List<String> texts = new ArrayList<String>();
            for (JsonElement message : json.getAsJsonArray("messages")) {
                texts.add(message.getAsJsonObject().get("body").getAsString());
            }
            return texts;
        }
    }

    private final HttpServer http;
    private final JsonArray sections;
    private final Map<String, JsonObject> profiles = new LinkedHashMap<String, JsonObject>();
    private final Map<String, Issue> issues = new LinkedHashMap<String, Issue>();
    private final List<JsonObject> events = new ArrayList<JsonObject>();
    private final List<String> devices = new ArrayList<String>();
    private int nextId = 1;

    private HelpDeskServer(HttpServer http) throws IOException {
        this.http = http;
        sections = ContentServer.readResource("data/helpdesk_faqs.json").getAsJsonObject().getAsJsonArray("sections");
        http.createContext("/", this::handle);
    }

    public static HelpDeskServer start() throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        HelpDeskServer server = new HelpDeskServer(http);
        http.start();
        return server;
    }

    /** The domain the SDK is installed with: scheme, host and port. */
    public String domain() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized List<Issue> issues() {
        return new ArrayList<Issue>(issues.values());
    }

    public synchronized List<String> devices() {
        return new ArrayList<String>(devices);
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if ("POST".equals(exchange.getRequestMethod())) {
                params.putAll(parse(new String(ContentServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String[] path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            JsonElement answer;
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), path, params);
            }
            byte[] body = answer == null ? "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8) : answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (RuntimeException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    /** The answer to one call; null for a path or an id that is not known (404). */
    private JsonElement answer(String method, String[] path, Map<String, String> params) {
        boolean post = "POST".equals(method);
        switch (path[0]) {
            case "config": {
                JsonObject config = new JsonObject();
                config.addProperty("san", false);
                config.addProperty("language", params.getOrDefault("language", "en"));
                return config;
            }
            case "faqs": {
                JsonObject answer = new JsonObject();
                answer.add("sections", sections);
                return answer;
            }
            case "profiles": {
                JsonObject profile = path.length > 1 ? profiles.get(path[1]) : new JsonObject();
                if (profile == null || !post) {
                    return profile;
                }
                if (path.length == 1) {
                    profile.addProperty("id", String.valueOf(nextId++));
                    profiles.put(profile.get("id").getAsString(), profile);
                }
                for (String key : new String[]{"identifier", "name", "email"}) {
                    profile.addProperty(key, params.get(key));
                }
                return profile;
            }
            case "issues":
                return path.length == 1 ? (post ? newIssue(params) : issuesOf(params)) : message(path[1], params);
            case "events":
            case "errors": {
                JsonObject event = new JsonObject();
                event.addProperty("kind", path[0]);
                params.forEach(event::addProperty);
                events.add(event);
                return new JsonObject();
            }
            case "devices":
                devices.add(params.get("token"));
                return new JsonObject();
            default:
                return null;
        }
    }

    private JsonElement newIssue(Map<String, String> params) {
        JsonObject profile = profiles.get(params.get("profile-id"));
        if (profile == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        String id = String.valueOf(nextId++);
        json.addProperty("id", id);
        json.addProperty("publish_id", "HD-" + id);
        json.addProperty("profile_id", params.get("profile-id"));
        json.addProperty("created_at", now());
        json.add("meta", new JsonParser().parse(params.getOrDefault("meta", "{}")));
        json.add("messages", new JsonArray());
        Issue issue = new Issue(json);
        issues.put(id, issue);
        addMessage(issue, profile, params.get("message-text"), "txt");
        return json;
    }

    private JsonElement issuesOf(Map<String, String> params) {
        JsonArray found = new JsonArray();
        String since = params.getOrDefault("updated-since", "");
        for (Issue issue : issues.values()) {
            if (issue.json.get("profile_id").getAsString().equals(params.get("profile-id"))
                    && issue.json.get("updated_at").getAsString().compareTo(since) > 0) {
                found.add(issue.json);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("issues", found);
        return answer;
    }

    /** A message added to a conversation; a screenshot's bytes are kept and its URL answered. */
    private JsonElement message(String issueId, Map<String, String> params) {
        Issue issue = issues.get(issueId);
        JsonObject profile = profiles.get(params.get("profile-id"));
        if (issue == null || profile == null) {
            return null;
        }
        JsonObject message = addMessage(issue, profile, params.getOrDefault("message-text", ""), params.getOrDefault("type", "txt"));
        JsonObject meta = new JsonObject();
        JsonArray attachments = new JsonArray();
        if (params.containsKey("screenshot")) {
            issue.screenshots.add(Base64.getDecoder().decode(params.get("screenshot")));
            JsonObject attachment = new JsonObject();
            attachment.addProperty("url", domain() + "/attachments/" + issueId + "/" + issue.screenshots.size());
            attachments.add(attachment);
        }
        meta.add("attachments", attachments);
        meta.addProperty("refers", params.getOrDefault("refers", ""));
        JsonObject answer = new JsonParser().parse(message.toString()).getAsJsonObject();
        answer.add("meta", meta);
        return answer;
    }

    private JsonObject addMessage(Issue issue, JsonObject profile, String body, String type) {
        JsonObject message = new JsonObject();
        message.addProperty("id", issue.json.get("id").getAsString() + "-" + (issue.json.getAsJsonArray("messages").size() + 1));
        message.addProperty("body", body);
        message.addProperty("type", type);
        message.addProperty("created_at", now());
        JsonObject author = new JsonObject();
        author.addProperty("id", profile.get("id").getAsString());
        author.addProperty("name", profile.has("name") && !profile.get("name").isJsonNull() && !profile.get("name").getAsString().isEmpty()
                ? profile.get("name").getAsString() : "You");
        message.add("author", author);
        issue.json.getAsJsonArray("messages").add(message);
        issue.json.addProperty("updated_at", message.get("created_at").getAsString() + "#" + issue.json.getAsJsonArray("messages").size());
        return message;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) {
            return params;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            try {
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return params;
    }
}
