/*
 * Stands in for the content API's social calls on items (part of the content server stand-in):
 * an item's commentary (comments, likes, shares), posting a comment or reply, like and unlike,
 * save to read later, reporting an item, "less like this" preferences, and blocking users (those
 * of data/comments.json and the people with profiles of PeopleCalls).
 * Other people's comments, likes and shares come from data/comments.json; what users post, like,
 * report, hide and block is kept per account (and comments per item) in the stored state.
 */
package flipboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class SocialCalls {

    private final ContentServer server;
    /** People of the data file by user id. */
    private final Map<String, JsonObject> people = new LinkedHashMap<>();
    /** Comments, likes and shares of the data file by item id. */
    private final JsonObject seeded;

    SocialCalls(ContentServer server, PeopleCalls others) throws IOException {
        this.server = server;
        JsonObject data = ContentServer.readResource("data/comments.json").getAsJsonObject();
        for (JsonElement person : data.getAsJsonArray("people")) {
            people.put(person.getAsJsonObject().get("userid").getAsString(), person.getAsJsonObject());
        }
        // The people with profiles (PeopleCalls' data/users.json) can be blocked too.
        for (JsonObject user : others.people.values()) {
            JsonObject person = copy(user);
            person.add("userid", user.get("uid"));
            people.putIfAbsent(user.get("uid").getAsString(), person);
        }
        seeded = data.getAsJsonObject("items");
        server.register("v1/social/commentary", false, (request, account) -> commentary(request.params("oid")));
        server.register("v1/social/reply", true, this::reply);
        server.register("v1/social/like", true, (request, account) -> like(request, account, true));
        server.register("v1/social/unlike", true, (request, account) -> like(request, account, false));
        server.register("v1/social/flagItem", true, this::flag);
        server.register("v1/flipboard/negativePreferences", true, this::negativePreference);
        server.register("v1/social/blocks", true, (request, account) -> blocks(account));
        server.register("v1/social/block", true, (request, account) -> block(request, account, true));
        server.register("v1/social/unblock", true, (request, account) -> block(request, account, false));
    }

    // ---- commentary

    /** Per requested item: its comments (replies under their parent), likes and shares, with counts. */
    JsonObject commentary(List<String> oids) {
        JsonArray items = new JsonArray();
        for (String oid : oids) {
            JsonObject seed = seeded.has(oid) ? seeded.getAsJsonObject(oid) : new JsonObject();
            List<JsonObject> comments = new ArrayList<>();
            for (JsonElement c : array(seed, "comments")) {
                JsonObject comment = c.getAsJsonObject();
                comments.add(comment(comment.get("id").getAsString(), person(comment.get("by").getAsString()),
                        comment.get("text").getAsString(), comment.has("parent") ? comment.get("parent").getAsString() : null,
                        server.startMillis / 1000 - comment.get("minutesAgo").getAsLong() * 60));
            }
            List<JsonObject> posted = server.stored.comments.get(oid);
            if (posted != null) {
                comments.addAll(posted);
            }
            JsonArray commentary = new JsonArray();
            for (JsonObject comment : comments) {
                JsonObject copy = copy(comment);
                copy.add("referredByItems", new JsonArray());
                if (!copy.has("parentCommentId")) {
                    commentary.add(copy);
                }
            }
            for (JsonObject comment : comments) {
                JsonObject parent = find(commentary, comment.has("parentCommentId") ? comment.get("parentCommentId").getAsString() : null);
                if (parent != null) {
                    parent.getAsJsonArray("referredByItems").add(copy(comment));
                }
            }
            int likes = 0;
            for (JsonObject liker : likers(oid, seed)) {
                commentary.add(activity("like", liker));
                likes++;
            }
            JsonArray shares = array(seed, "shares");
            for (JsonElement sharer : shares) {
                commentary.add(activity("share", person(sharer.getAsString())));
            }
            JsonObject item = new JsonObject();
            item.addProperty("id", oid);
            item.addProperty("commentCount", comments.size());
            item.addProperty("likeCount", likes);
            item.addProperty("shareCount", shares.size());
            item.add("commentary", commentary);
            items.add(item);
        }
        JsonObject answer = ContentServer.success();
        answer.add("items", items);
        return answer;
    }

    /** The people of the data file who like the item, then the accounts that like it. */
    List<JsonObject> likers(String oid, JsonObject seed) {
        List<JsonObject> likers = new ArrayList<>();
        for (JsonElement uid : array(seed, "likes")) {
            likers.add(person(uid.getAsString()));
        }
        for (ContentServer.Account account : server.stored.accounts) {
            if (account.likes.contains(oid)) {
                likers.add(person(account));
            }
        }
        return likers;
    }

    static JsonObject find(JsonArray comments, String id) {
        for (JsonElement c : comments) {
            if (c.getAsJsonObject().get("id").getAsString().equals(id)) {
                return c.getAsJsonObject();
            }
        }
        return null;
    }

    static JsonObject copy(JsonObject object) {
        return new JsonParser().parse(object.toString()).getAsJsonObject();
    }

    static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    /** A person as the app's Commentary and FeedSectionLink read an author: id, names, profile link. */
    JsonObject person(String uid) {
        JsonObject person = people.get(uid);
        if (person == null) {
            ContentServer.Account account = server.findAccount(uid);
            return account != null ? person(account) : null;
        }
        return person;
    }

    static JsonObject person(ContentServer.Account account) {
        JsonObject person = new JsonObject();
        person.addProperty("userid", account.uid);
        person.addProperty("name", account.realName != null ? account.realName : account.username);
        person.addProperty("username", account.username);
        person.addProperty("description", account.description);
        return person;
    }

    static JsonObject activity(String type, JsonObject person) {
        JsonObject activity = new JsonObject();
        activity.addProperty("type", type);
        activity.addProperty("id", type + "-" + person.get("userid").getAsString());
        activity.addProperty("service", "flipboard");
        activity.add("userid", person.get("userid"));
        activity.add("authorDisplayName", person.get("name"));
        activity.add("authorUsername", person.get("username"));
        activity.add("authorDescription", person.get("description"));
        JsonArray links = new JsonArray();
        links.add(profileLink(person));
        activity.add("sectionLinks", links);
        return activity;
    }

    static JsonObject comment(String id, JsonObject person, String text, String parent, long dateCreated) {
        JsonObject comment = activity("comment", person);
        comment.addProperty("id", id);
        comment.addProperty("text", text);
        comment.addProperty("dateCreated", dateCreated);
        if (parent != null) {
            comment.addProperty("parentCommentId", parent);
        }
        return comment;
    }

    /** The link to a person's profile section, as items and blocked-user lists carry it. */
    static JsonObject profileLink(JsonObject person) {
        JsonObject link = new JsonObject();
        link.addProperty("type", "author");
        link.addProperty("service", "flipboard");
        link.add("userID", person.get("userid"));
        link.add("username", person.get("username"));
        link.add("title", person.get("name"));
        link.add("description", person.get("description"));
        link.addProperty("remoteid", "flipboard/user%2F" + person.get("userid").getAsString());
        link.addProperty("feedType", "profile");
        return link;
    }

    // ---- posting

    /** Keeps the comment (a reply when parent names a comment of the item) and answers its id. */
    JsonObject reply(ContentServer.Request request, ContentServer.Account account) {
        String oid = request.param("oid");
        String text = request.param("text");
        if (oid == null || text == null || text.trim().isEmpty()) {
            return ContentServer.failure(400, "A comment needs an item and some text");
        }
        List<JsonObject> comments = server.stored.comments.get(oid);
        if (comments == null) {
            comments = new ArrayList<>();
            server.stored.comments.put(oid, comments);
        }
        String id = "c-" + account.uid + "-" + (server.stored.nextCommentId++);
        comments.add(comment(id, person(account), text.trim(), request.param("parent"), System.currentTimeMillis() / 1000));
        server.save();
        JsonObject result = new JsonObject();
        result.addProperty("id", id);
        JsonObject answer = ContentServer.success();
        answer.add("result", result);
        return answer;
    }

    JsonObject like(ContentServer.Request request, ContentServer.Account account, boolean like) {
        String oid = request.param("oid");
        if (oid == null) {
            return ContentServer.failure(400, "No item to like");
        }
        if (like ? !account.likes.contains(oid) && account.likes.add(oid) : account.likes.remove(oid)) {
            server.save();
        }
        return ContentServer.success();
    }

    // ---- feedback

    /** A report of an item (oid / url), a magazine (section) or a comment (commentid) with its type. */
    JsonObject flag(ContentServer.Request request, ContentServer.Account account) {
        String type = request.param("type");
        if (type == null || (request.param("oid") == null && request.param("section") == null)) {
            return ContentServer.failure(400, "A report needs a type and what it is about");
        }
        JsonObject report = new JsonObject();
        for (String name : new String[] {"oid", "section", "url", "type", "commentid"}) {
            report.addProperty(name, request.param(name));
        }
        account.reports.add(report);
        server.save();
        return ContentServer.success();
    }

    /** "Less like this" of a type (url, topic ...) and entity; undo=true takes it back. */
    JsonObject negativePreference(ContentServer.Request request, ContentServer.Account account) {
        String type = request.param("type");
        String entity = request.param("entity");
        if (type == null || entity == null) {
            return ContentServer.failure(400, "A preference needs a type and an entity");
        }
        for (int i = account.negativePreferences.size() - 1; i >= 0; i--) {
            JsonObject old = account.negativePreferences.get(i).getAsJsonObject();
            if (type.equals(old.get("type").getAsString()) && entity.equals(old.get("entity").getAsString())) {
                account.negativePreferences.remove(i);
            }
        }
        if (!"true".equals(request.param("undo"))) {
            JsonObject preference = new JsonObject();
            preference.addProperty("type", type);
            preference.addProperty("entity", entity);
            preference.addProperty("context", request.param("context"));
            account.negativePreferences.add(preference);
        }
        server.save();
        return ContentServer.success();
    }

    // ---- blocking

    JsonObject blocks(ContentServer.Account account) {
        JsonArray items = new JsonArray();
        for (String uid : account.blocked) {
            JsonObject person = person(uid);
            if (person != null) {
                items.add(profileLink(person));
            }
        }
        JsonObject answer = ContentServer.success();
        answer.add("items", items);
        return answer;
    }

    JsonObject block(ContentServer.Request request, ContentServer.Account account, boolean block) {
        List<String> users = request.params("serviceUserid");
        if (users.isEmpty()) {
            return ContentServer.failure(400, "No user named");
        }
        for (String uid : users) {
            if (person(uid) == null || uid.equals(account.uid)) {
                return ContentServer.failure(400, "Cannot block or unblock user " + uid);
            }
        }
        for (String uid : users) {
            account.blocked.remove(uid);
            if (block) {
                account.blocked.add(uid);
            }
        }
        server.save();
        return ContentServer.success();
    }
}
