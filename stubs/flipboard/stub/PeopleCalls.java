/*
 * Stands in for the content API's people, search and notifications calls (FlapNetwork's follow,
 * unfollow and getFollowers; FlapService's followers, follows, suggestedFollows, sectionSearch
 * and sectionList), and for the feeds of people's profiles and magazines and of the user's
 * notifications. Part of the content server stand-in (ContentServer).
 *
 * The people besides the signed-up accounts, their magazines and whom they follow come from
 * data/users.json; whom each account follows and the notifications recorded for it are kept with
 * the account. Search looks through the data file's sections, the people and their magazines.
 */
package flipboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class PeopleCalls {

    static final String PROFILE = "flipboard/user%2F";
    static final String MAGAZINE = "flipboard/magazine%2F";
    static final String NOTIFICATIONS = "auth/flipboard/notifications";
    static final String SHARED_WITH_YOU = "auth/flipboard/curator/magazine/sharedwithyou";

    final ContentServer server;
    /** The data file's people by user id. */
    final Map<String, JsonObject> people = new LinkedHashMap<>();
    final JsonObject data;

    PeopleCalls(ContentServer server) throws IOException {
        this.server = server;
        data = ContentServer.readResource("data/users.json").getAsJsonObject();
        for (JsonElement e : data.getAsJsonArray("users")) {
            people.put(e.getAsJsonObject().get("uid").getAsString(), e.getAsJsonObject());
        }
        server.register("v1/social/follow", true, (request, account) -> follow(request, account, true));
        server.register("v1/social/unfollow", true, (request, account) -> follow(request, account, false));
        server.register("v1/social/followers", true, (request, account) -> userList(request, account, "followers"));
        server.register("v1/social/follows", true, (request, account) -> userList(request, account, "follows"));
        server.register("v1/social/suggestedFollows", true, (request, account) -> userList(request, account, "suggested"));
        server.register("v1/social/sectionSearch", true, this::search);
        server.feeds.add(this::feed);
    }

    // ---- people

    String name(String uid) {
        if (people.containsKey(uid)) {
            return people.get(uid).get("name").getAsString();
        }
        ContentServer.Account account = server.findAccount(uid);
        return account == null ? null : account.realName != null ? account.realName : account.username;
    }

    /** Whom the person follows: the data file's list, or what the account followed. */
    List<String> follows(String uid) {
        List<String> ids = new ArrayList<>();
        if (people.containsKey(uid)) {
            for (JsonElement id : people.get(uid).getAsJsonArray("follows")) {
                ids.add(id.getAsString());
            }
        } else if (server.findAccount(uid) != null) {
            ids.addAll(server.findAccount(uid).follows);
        }
        return ids;
    }

    List<String> everyone() {
        List<String> ids = new ArrayList<>(people.keySet());
        for (ContentServer.Account account : server.stored.accounts) {
            ids.add(account.uid);
        }
        return ids;
    }

    /** A person as the app's FeedSectionLink reads it: a link to their profile section. */
    JsonObject userLink(String uid, ContentServer.Account asker) {
        JsonObject link = new JsonObject();
        link.addProperty("type", "user");
        link.addProperty("title", name(uid));
        link.addProperty("userID", uid);
        link.addProperty("remoteid", PROFILE + uid);
        link.addProperty("feedType", "profile");
        link.addProperty("service", "flipboard");
        JsonObject person = people.get(uid);
        ContentServer.Account account = server.findAccount(uid);
        link.addProperty("username", person != null ? person.get("username").getAsString() : account.username);
        link.addProperty("description", person != null ? person.get("description").getAsString() : account.description);
        link.addProperty("isFollowingAuthor", asker != null && asker.follows.contains(uid));
        return link;
    }

    /** Follows (or unfollows) each serviceUserid; a followed account is told in its notifications. */
    JsonObject follow(ContentServer.Request request, ContentServer.Account account, boolean follow) {
        List<String> ids = request.params("serviceUserid");
        if (ids.isEmpty()) {
            return ContentServer.failure(400, "No serviceUserid sent");
        }
        for (String uid : ids) {
            if (name(uid) == null || uid.equals(account.uid)) {
                return ContentServer.failure(404, "No one to follow with user id " + uid);
            }
        }
        for (String uid : ids) {
            if (!follow) {
                account.follows.remove(uid);
            } else if (!account.follows.contains(uid)) {
                account.follows.add(uid);
                ContentServer.Account followed = server.findAccount(uid);
                if (followed != null) {
                    followed.notifications.add(notification("followYou", account.uid, null, "started following you"));
                }
            }
        }
        server.save();
        return ContentServer.success();
    }

    /** Followers or follows of serviceUserid (default the asker), or people the asker might follow. */
    JsonObject userList(ContentServer.Request request, ContentServer.Account account, String list) {
        String uid = request.param("serviceUserid") != null ? request.param("serviceUserid") : account.uid;
        if (name(uid) == null) {
            return ContentServer.failure(404, "No user " + uid);
        }
        List<String> ids = new ArrayList<>();
        if (list.equals("follows")) {
            ids.addAll(follows(uid));
        } else if (list.equals("followers")) {
            for (String other : everyone()) {
                if (follows(other).contains(uid)) {
                    ids.add(other);
                }
            }
        } else if (request.param("service") == null || "flipboard".equals(request.param("service"))) {
            for (String other : everyone()) {
                if (!other.equals(account.uid) && !account.follows.contains(other)) {
                    ids.add(other);
                }
            }
        }
        JsonArray items = new JsonArray();
        for (String id : ids) {
            items.add(userLink(id, account));
        }
        JsonObject answer = ContentServer.success();
        answer.add("items", items);
        return answer;
    }

    // ---- search and lists

    static boolean matches(String query, JsonElement... texts) {
        for (JsonElement text : texts) {
            if (text != null && !text.isJsonNull() && text.getAsString().toLowerCase(Locale.US).contains(query)) {
                return true;
            }
        }
        return false;
    }

    /** The sections, magazines and people matching q, by category (topic, magazine, profile). */
    Map<String, JsonArray> results(String query, ContentServer.Account account, String host) {
        Map<String, JsonArray> categories = new LinkedHashMap<>();
        JsonArray topics = new JsonArray();
        for (JsonObject section : server.sections.values()) {
            if (matches(query, section.get("title"), section.get("description"))) {
                JsonObject item = result("topic", section.get("title").getAsString(), section.get("description").getAsString(),
                        section.get("remoteid").getAsString(), section.get("feedType").getAsString());
                item.add("topic", section.get("title"));
                if (section.has("imageColor")) {
                    item.add("imageURL", ContentServer.image(host, section.get("remoteid").getAsString(), 600, 400).get("smallURL"));
                }
                topics.add(item);
            }
        }
        JsonArray magazines = new JsonArray();
        JsonArray profiles = new JsonArray();
        for (JsonObject person : people.values()) {
            String uid = person.get("uid").getAsString();
            JsonArray owned = person.getAsJsonArray("magazines");
            for (int i = 0; i < owned.size(); i++) {
                JsonObject magazine = owned.get(i).getAsJsonObject();
                if (matches(query, magazine.get("title"), magazine.get("description"))) {
                    JsonObject item = result("magazine", magazine.get("title").getAsString(),
                            magazine.get("description").getAsString(), MAGAZINE + uid + "-" + (i + 1), "magazine");
                    item.addProperty("magazineAuthor", person.get("name").getAsString());
                    magazines.add(item);
                }
            }
        }
        for (String uid : everyone()) {
            JsonObject link = userLink(uid, account);
            if (!uid.equals(account.uid) && matches(query, link.get("title"), link.get("username"), link.get("description"))) {
                JsonObject item = result("profile", link.get("title").getAsString(),
                        link.get("description").isJsonNull() ? null : link.get("description").getAsString(), PROFILE + uid, "profile");
                item.addProperty("userid", uid);
                profiles.add(item);
            }
        }
        categories.put("topic", topics);
        categories.put("magazine", magazines);
        categories.put("profile", profiles);
        return categories;
    }

    static JsonObject result(String category, String title, String description, String remoteid, String feedType) {
        JsonObject item = new JsonObject();
        item.addProperty("category", category);
        item.addProperty("title", title);
        item.addProperty("description", description);
        item.addProperty("remoteid", remoteid);
        item.addProperty("feedType", feedType);
        item.addProperty("service", "flipboard");
        return item;
    }

    static final Map<String, String> TITLES = new LinkedHashMap<>();

    static {
        TITLES.put("topic", "Topics");
        TITLES.put("magazine", "Magazines");
        TITLES.put("profile", "People");
    }

    /**
     * With categories=medium2: the categories that have results ({"stream": [...]}); see_more
     * names one category, or "autosuggest" for the titles to complete the query with. Otherwise
     * the results go one per line.
     */
    JsonObject search(ContentServer.Request request, ContentServer.Account account) throws IOException {
        String q = request.param("q");
        if (q == null || q.trim().isEmpty()) {
            return ContentServer.failure(400, "No query sent");
        }
        Map<String, JsonArray> results = results(q.trim().toLowerCase(Locale.US), account, request.host());
        String seeMore = request.param("see_more");
        JsonArray stream = new JsonArray();
        if ("autosuggest".equals(seeMore)) {
            JsonArray suggestions = new JsonArray();
            for (JsonArray category : results.values()) {
                for (JsonElement e : category) {
                    String title = e.getAsJsonObject().get("title").getAsString();
                    JsonObject suggestion = result("autosuggest", title, null, title, "autosuggest");
                    suggestions.add(suggestion);
                }
            }
            results.clear();
            results.put("autosuggest", suggestions);
        }
        for (Map.Entry<String, JsonArray> category : results.entrySet()) {
            if (category.getValue().size() == 0 || (seeMore != null && !seeMore.equals(category.getKey()))) {
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("category", category.getKey());
            entry.addProperty("categoryTitle", TITLES.get(category.getKey()));
            entry.add("searchResultItems", category.getValue());
            stream.add(entry);
        }
        if (!"medium2".equals(request.param("categories"))) {
            request.exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            request.exchange.sendResponseHeaders(200, 0);
            Writer out = new OutputStreamWriter(request.exchange.getResponseBody(), StandardCharsets.UTF_8);
            for (JsonElement entry : stream) {
                for (JsonElement item : entry.getAsJsonObject().getAsJsonArray("searchResultItems")) {
                    item.getAsJsonObject().addProperty("categoryTitle", TITLES.get(entry.getAsJsonObject().get("category").getAsString()));
                    ContentServer.write(out, item.getAsJsonObject());
                }
            }
            return null;
        }
        JsonObject answer = ContentServer.success();
        answer.add("stream", stream);
        return answer;
    }

    /** The sections of the data file as a list to browse; pageKey is the index to go on from. */
    JsonObject sectionList(ContentServer.Request request, ContentServer.Account account) {
        int from = request.intParam("pageKey", 0);
        List<JsonObject> sections = new ArrayList<>(server.sections.values());
        JsonArray results = new JsonArray();
        int end = Math.min(sections.size(), from + ContentServer.DEFAULT_FEED_LIMIT);
        for (int i = from; i < end; i++) {
            JsonObject section = sections.get(i);
            JsonObject item = result(null, section.get("title").getAsString(), section.get("description").getAsString(),
                    section.get("remoteid").getAsString(), section.get("feedType").getAsString());
            item.remove("category");
            item.addProperty("type", "section");
            results.add(item);
        }
        JsonObject answer = ContentServer.success();
        answer.add("results", results);
        if (end < sections.size()) {
            answer.addProperty("pageKey", String.valueOf(end));
        }
        return answer;
    }

    // ---- feeds

    JsonObject notification(String type, String from, String itemId, String text) {
        JsonObject item = new JsonObject();
        item.addProperty("id", "notification-" + from + "-" + type + "-" + System.nanoTime());
        item.addProperty("type", "post");
        item.addProperty("notificationType", type);
        item.addProperty("text", text);
        item.addProperty("title", name(from) + " " + text);
        item.addProperty("authorDisplayName", name(from));
        item.addProperty("dateCreated", System.currentTimeMillis() / 1000);
        JsonArray links = new JsonArray();
        JsonObject author = userLink(from, null);
        author.addProperty("type", "author");
        links.add(author);
        item.add("sectionLinks", links);
        if (itemId != null) {
            item.addProperty("target", itemId);
        }
        return item;
    }

    /**
     * The notifications recorded for the account, after those of the data file (from its people,
     * as of the account's creation); a person's profile (their posts, with their user id in the
     * section); a magazine of theirs; the magazines shared with the user.
     */
    List<JsonObject> feed(String sectionId, ContentServer.Account account, JsonObject meta, String host) {
        List<JsonObject> items = new ArrayList<>();
        if (sectionId.equals(NOTIFICATIONS) && account != null) {
            for (JsonElement e : data.getAsJsonArray("notifications")) {
                JsonObject template = e.getAsJsonObject();
                String target = template.has("item") ? template.get("item").getAsString() : null;
                JsonObject item = notification(template.get("type").getAsString(), template.get("from").getAsString(),
                        target, template.get("text").getAsString());
                item.addProperty("id", "notification-" + account.uid + "-" + items.size());
                item.add("minutesAgo", template.get("minutesAgo"));
                if (template.has("magazine")) {
                    JsonArray links = new JsonArray();
                    links.add(magazineLink(template.get("from").getAsString(), template.get("magazine").getAsInt()));
                    item.add("sectionLinks", links);
                }
                JsonObject story = findItem(target);
                if (story != null) {
                    JsonArray referred = new JsonArray();
                    referred.add(server.feedItem(story, sectionId, host));
                    item.add("referredByItems", referred);
                    item.add("sourceURL", story.get("sourceURL"));
                }
                items.add(item);
            }
            for (JsonElement e : account.notifications) {
                items.add(e.getAsJsonObject());
            }
            meta.add("section", ContentServer.sectionInfo(sectionId, "Notifications", "What happened to you", "notifications", null, null));
            return items;
        }
        if (sectionId.equals(SHARED_WITH_YOU) && account != null) {
            for (JsonElement e : data.getAsJsonArray("notifications")) {
                JsonObject template = e.getAsJsonObject();
                if (template.has("magazine")) {
                    JsonObject link = magazineLink(template.get("from").getAsString(), template.get("magazine").getAsInt());
                    JsonObject item = new JsonObject();
                    item.addProperty("id", "shared-" + link.get("remoteid").getAsString());
                    item.addProperty("type", "section");
                    item.add("title", link.get("title"));
                    item.addProperty("authorDisplayName", name(template.get("from").getAsString()));
                    JsonArray links = new JsonArray();
                    links.add(link);
                    item.add("sectionLinks", links);
                    items.add(item);
                }
            }
            meta.add("section", ContentServer.sectionInfo(sectionId, "Shared with you", null, "magazine", null, null));
            return items;
        }
        String uid = sectionId.startsWith(PROFILE) ? sectionId.substring(PROFILE.length())
                : sectionId.startsWith(MAGAZINE) ? sectionId.substring(MAGAZINE.length()).replaceAll("-\\d+$", "") : null;
        if (uid == null || name(uid) == null) {
            return null;
        }
        for (JsonObject section : server.sections.values()) {
            for (JsonElement e : section.getAsJsonArray("items")) {
                JsonElement author = e.getAsJsonObject().get("authorUserid");
                if (author != null && author.getAsString().equals(uid)) {
                    items.add(e.getAsJsonObject());
                }
            }
        }
        boolean profile = sectionId.startsWith(PROFILE);
        JsonObject person = people.get(uid);
        String title = name(uid);
        if (!profile && person != null) {
            int index = Integer.parseInt(sectionId.replaceAll("^.*-", "")) - 1;
            title = person.getAsJsonArray("magazines").get(index).getAsJsonObject().get("title").getAsString();
        }
        JsonObject section = ContentServer.sectionInfo(sectionId, title, null, profile ? "profile" : "magazine", null, null);
        section.addProperty("userid", uid);
        section.addProperty("isBlockingAuthor", account != null && account.blocked.contains(uid));
        meta.add("section", section);
        if (profile && person != null) {
            items.add(profileSidebar(uid, person));
        }
        return items;
    }

    /**
     * A profile's sidebar: one group of the person's magazines with the magazine count; its
     * complete-profile hint makes the profile's first page its cover, whose header shows the count
     * (a tap opens the magazines).
     */
    JsonObject profileSidebar(String uid, JsonObject person) {
        JsonArray magazines = new JsonArray();
        for (int i = 0; i < person.getAsJsonArray("magazines").size(); i++) {
            magazines.add(magazineLink(uid, i));
        }
        JsonObject count = new JsonObject();
        count.addProperty("type", "magazineCount");
        count.addProperty("displayName", "Magazines");
        count.addProperty("value", String.valueOf(magazines.size()));
        count.addProperty("raw", magazines.size());
        JsonArray metrics = new JsonArray();
        metrics.add(count);
        JsonObject hint = new JsonObject();
        hint.addProperty("type", "pageboxCompleteProfile");
        JsonArray hints = new JsonArray();
        hints.add(hint);
        JsonObject group = new JsonObject();
        group.addProperty("groupId", "magazines-" + uid);
        group.addProperty("title", "Magazines");
        group.addProperty("usageType", "magazines");
        group.add("renderHints", hints);
        group.add("metrics", metrics);
        group.add("items", magazines);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject sidebar = new JsonObject();
        sidebar.addProperty("id", "sidebar-" + uid);
        sidebar.addProperty("type", "sidebar");
        sidebar.add("groups", groups);
        return sidebar;
    }

    /** A link to the person's magazine (by its place in their list). */
    JsonObject magazineLink(String uid, int index) {
        JsonObject magazine = people.get(uid).getAsJsonArray("magazines").get(index).getAsJsonObject();
        JsonObject link = result(null, magazine.get("title").getAsString(), magazine.get("description").getAsString(),
                MAGAZINE + uid + "-" + (index + 1), "magazine");
        link.remove("category");
        link.addProperty("type", "magazine");
        return link;
    }

    JsonObject findItem(String id) {
        for (JsonObject section : server.sections.values()) {
            for (JsonElement e : section.getAsJsonArray("items")) {
                if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
                    return e.getAsJsonObject();
                }
            }
        }
        return null;
    }
}
