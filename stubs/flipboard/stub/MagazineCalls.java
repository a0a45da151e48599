/*
 * Stands in for the content API's magazine, board and invite calls (part of the content server
 * stand-in, ContentServer): creating, listing, editing and deleting magazines, flipping items into
 * them (compose) and removing them, uploaded images, contributors and invite links
 * (shortenSection, acceptContributorInvite), and editing, deleting and customizing boards.
 * Magazines are kept on their owner's account; each is also a section of the server, so the feed
 * of a magazine lists the items flipped into it.
 */
package flipboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class MagazineCalls {

    static final int ERROR_NOT_ALLOWED = 403;
    static final int ERROR_NOT_FOUND = 404;

    private final ContentServer server;
    /** Uploaded images by their URL's last segment; they live as long as the server. */
    private final Map<String, byte[]> uploads = new LinkedHashMap<>();

    MagazineCalls(ContentServer server) {
        this.server = server;
        for (ContentServer.Account account : server.stored.accounts) {
            for (JsonElement magazine : account.magazines) {
                server.sections.put(magazine.getAsJsonObject().get("remoteid").getAsString(), magazine.getAsJsonObject());
            }
        }
        server.register("v1/curator/createMagazine", true, this::createMagazine);
        server.register("v1/curator/magazines", true, (request, account) -> magazineList(request.param("ownerid"), false));
        server.register("v1/curator/contributorMagazines", true, (request, account) -> magazineList(request.param("contributorid"), true));
        server.register("v1/curator/editMagazine", true, this::editMagazine);
        server.register("v1/curator/destroyMagazine", true, this::destroyMagazine);
        server.register("v1/curator/magazineContributors", true, this::contributors);
        server.register("v1/curator/removeContributor", true, this::removeContributor);
        server.register("v1/curator/acceptContributorInvite", true, this::acceptInvite);
        server.register("v1/social/destroy", true, this::removeItem);
        server.register("v1/social/shortenSection", true, this::shortenSection);
        server.register("v1/social/reserveURL", true, this::reserveUrl);
        server.register("v1/social/imageURL", true, this::upload);
        server.register("v1/social/uploaded", false, this::sendUpload);
        server.register("v1/flipboard/updateBoard", true, this::updateBoard);
        server.register("v1/flipboard/deleteBoards", true, this::deleteBoard);
        server.register("v1/flipboard/customizeBoard", true, this::customizeBoard);
        server.feeds.add(this::invitedFeed);
    }

    // ---- magazines

    /** A magazine of the user's, with the title, description and visibility sent. */
    JsonObject createMagazine(ContentServer.Request request, ContentServer.Account account) {
        String title = request.param("title");
        if (title == null || title.trim().isEmpty()) {
            return ContentServer.failure(400, "A magazine needs a title");
        }
        String visibility = "private".equals(request.param("magazineVisibility")) ? "private" : "public";
        String target = account.uid + "-" + (account.magazineCount + 1);
        account.magazineCount++;
        JsonObject magazine = new JsonObject();
        magazine.addProperty("remoteid", "auth/magazine/" + target);
        magazine.addProperty("magazineTarget", target);
        magazine.addProperty("title", title.trim());
        String description = request.param("description");
        magazine.addProperty("description", description != null ? description : "");
        magazine.addProperty("feedType", "magazine");
        magazine.addProperty("service", "flipboard");
        magazine.addProperty("magazineVisibility", visibility);
        magazine.addProperty("magazineContributorsCanInviteOthers", false);
        magazine.addProperty("magazineCategory", request.param("magazineCategory"));
        JsonObject author = new JsonObject();
        author.addProperty("userid", account.uid);
        author.addProperty("authorDisplayName", account.realName);
        author.addProperty("authorUsername", account.username);
        magazine.add("author", author);
        magazine.add("items", new JsonArray());
        magazine.add("contributors", new JsonArray());
        magazine.add("invites", new JsonArray());
        updateMeta(magazine);
        account.magazines.add(magazine);
        server.sections.put(magazine.get("remoteid").getAsString(), magazine);
        // A magazine made from a link (the flip sheet's suggested magazines) starts with that link.
        String link = request.param("link");
        if (link != null && !link.isEmpty()) {
            addItem(magazine, link, null, account);
        }
        server.save();
        JsonObject answer = ContentServer.success();
        answer.add("magazine", listed(magazine));
        return answer;
    }

    /** The section meta of a magazine's feed: owner, target, visibility. */
    static void updateMeta(JsonObject magazine) {
        JsonObject author = magazine.getAsJsonObject("author");
        JsonObject meta = new JsonObject();
        meta.add("userid", author.get("userid"));
        meta.add("authorDisplayName", author.get("authorDisplayName"));
        meta.add("authorUsername", author.get("authorUsername"));
        meta.add("magazineTarget", magazine.get("magazineTarget"));
        meta.add("magazineVisibility", magazine.get("magazineVisibility"));
        meta.addProperty("private", "private".equals(magazine.get("magazineVisibility").getAsString()));
        meta.add("magazineContributorsCanInviteOthers", magazine.get("magazineContributorsCanInviteOthers"));
        if (magazine.has("imageURL")) {
            JsonObject image = new JsonObject();
            image.add("largeURL", magazine.get("imageURL"));
            image.add("mediumURL", magazine.get("imageURL"));
            meta.add("image", image);
        }
        magazine.add("meta", meta);
    }

    /** A magazine as the app's Magazine reads it: without its items, contributors and invites. */
    static JsonObject listed(JsonObject magazine) {
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> field : magazine.entrySet()) {
            if (!field.getKey().equals("items") && !field.getKey().equals("contributors")
                    && !field.getKey().equals("invites") && !field.getKey().equals("meta")) {
                copy.add(field.getKey(), field.getValue());
            }
        }
        return copy;
    }

    /** The magazines of the user (for userInfo and v1/curator/magazines). */
    static JsonArray listed(ContentServer.Account account) {
        JsonArray list = new JsonArray();
        for (JsonElement magazine : account.magazines) {
            list.add(listed(magazine.getAsJsonObject()));
        }
        return list;
    }

    /** The magazines the user owns, or (contributing) those of others the user contributes to. */
    JsonObject magazineList(String uid, boolean contributing) {
        JsonArray list = new JsonArray();
        for (ContentServer.Account owner : server.stored.accounts) {
            if (!contributing && owner.uid.equals(uid)) {
                list = listed(owner);
            } else if (contributing) {
                for (JsonElement magazine : owner.magazines) {
                    if (contains(magazine.getAsJsonObject().getAsJsonArray("contributors"), uid)) {
                        list.add(listed(magazine.getAsJsonObject()));
                    }
                }
            }
        }
        JsonObject answer = ContentServer.success();
        answer.add("magazines", list);
        return answer;
    }

    /** The magazine with that target or remote id (auth/ or not), of any account. */
    JsonObject findMagazine(String id) {
        if (id == null) {
            return null;
        }
        for (ContentServer.Account owner : server.stored.accounts) {
            for (JsonElement element : owner.magazines) {
                JsonObject magazine = element.getAsJsonObject();
                String remoteid = magazine.get("remoteid").getAsString();
                if (id.equals(magazine.get("magazineTarget").getAsString()) || id.equals(remoteid)
                        || ("auth/" + id).equals(remoteid)) {
                    return magazine;
                }
            }
        }
        return null;
    }

    static String ownerOf(JsonObject magazine) {
        return magazine.getAsJsonObject("author").get("userid").getAsString();
    }

    static boolean mayFlipInto(JsonObject magazine, ContentServer.Account account) {
        return ownerOf(magazine).equals(account.uid) || contains(magazine.getAsJsonArray("contributors"), account.uid);
    }

    /** Sets each key to the value at the same place (title, description, visibility, cover ...). */
    JsonObject editMagazine(ContentServer.Request request, ContentServer.Account account) {
        JsonObject magazine = findMagazine(request.param("target"));
        if (magazine == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No magazine " + request.param("target"));
        }
        if (!ownerOf(magazine).equals(account.uid)) {
            return ContentServer.failure(ERROR_NOT_ALLOWED, "Only the owner edits a magazine");
        }
        List<String> keys = request.params("key");
        List<String> values = request.params("value");
        if (keys.size() != values.size()) {
            return ContentServer.failure(400, keys.size() + " keys but " + values.size() + " values");
        }
        for (int i = 0; i < keys.size(); i++) {
            String value = values.get(i);
            switch (keys.get(i)) {
                case "title":
                    if (value.trim().isEmpty()) {
                        return ContentServer.failure(400, "A magazine needs a title");
                    }
                    magazine.addProperty("title", value.trim());
                    break;
                case "magazineVisibility":
                    magazine.addProperty("magazineVisibility", "private".equals(value) ? "private" : "public");
                    break;
                case "magazineContributorsCanInviteOthers":
                    magazine.addProperty("magazineContributorsCanInviteOthers", Boolean.parseBoolean(value));
                    break;
                case "description":
                case "magazineCategory":
                case "imageURL":
                    magazine.addProperty(keys.get(i), value);
                    break;
                case "coverItemId":
                    magazine.addProperty("coverItemId", value);
                    break;
                default:
                    return ContentServer.failure(400, "Unknown key " + keys.get(i));
            }
        }
        updateMeta(magazine);
        server.save();
        return ContentServer.success();
    }

    JsonObject destroyMagazine(ContentServer.Request request, ContentServer.Account account) {
        JsonObject magazine = findMagazine(request.param("target"));
        if (magazine == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No magazine " + request.param("target"));
        }
        if (!ownerOf(magazine).equals(account.uid)) {
            return ContentServer.failure(ERROR_NOT_ALLOWED, "Only the owner deletes a magazine");
        }
        account.magazines.remove(magazine);
        server.sections.remove(magazine.get("remoteid").getAsString());
        server.save();
        return ContentServer.success();
    }

    // ---- items

    /** True when a post names one of the stand-in's magazines among its targets (a flip). */
    boolean flipsInto(ContentServer.Request request) {
        for (String target : request.params("target")) {
            if (findMagazine(target) != null) {
                return true;
            }
        }
        return false;
    }

    /** Flips the page at url into each magazine target the user may flip into, with the message. */
    JsonObject compose(ContentServer.Request request, ContentServer.Account account) {
        String url = request.param("url");
        if (url == null || url.isEmpty()) {
            return ContentServer.failure(400, "No url sent");
        }
        String itemId = null;
        for (String target : request.params("target")) {
            JsonObject magazine = findMagazine(target);
            if (magazine == null) {
                continue;
            }
            if (!mayFlipInto(magazine, account)) {
                return ContentServer.failure(ERROR_NOT_ALLOWED, "Not a contributor of " + target);
            }
            itemId = addItem(magazine, url, request.param("message"), account);
        }
        if (itemId == null) {
            return ContentServer.failure(400, "No magazine among the targets " + request.params("target"));
        }
        server.save();
        JsonObject answer = ContentServer.success();
        answer.addProperty("result", itemId);
        return answer;
    }

    /** The item of the server's sections with that URL, else one made from the URL, first in the magazine. */
    String addItem(JsonObject magazine, String url, String caption, ContentServer.Account account) {
        JsonObject item = new JsonObject();
        for (JsonObject section : server.sections.values()) {
            if (section == magazine || !section.has("items")) {
                continue;
            }
            for (JsonElement known : section.getAsJsonArray("items")) {
                if (known.getAsJsonObject().has("sourceURL") && url.equals(known.getAsJsonObject().get("sourceURL").getAsString()) && item.size() == 0) {
                    for (Map.Entry<String, JsonElement> field : known.getAsJsonObject().entrySet()) {
                        item.add(field.getKey(), field.getValue());
                    }
                }
            }
        }
        if (item.size() == 0) {
            String host = URI.create(url.replace(" ", "%20")).getHost();
            item.addProperty("type", "post");
            item.addProperty("title", url);
            item.addProperty("sourceURL", url);
            item.addProperty("sourceDomain", host != null ? host : url);
            if (url.contains("/v1/social/uploaded/")) {
                // An image the user uploaded (a photo shared in) is an image item.
                item.addProperty("type", "image");
                JsonObject image = new JsonObject();
                image.addProperty("largeURL", url);
                image.addProperty("mediumURL", url);
                item.add("image", image);
            }
        }
        int number = magazine.has("nextItem") ? magazine.get("nextItem").getAsInt() : 1;
        magazine.addProperty("nextItem", number + 1);
        String id = magazine.get("magazineTarget").getAsString() + "-item-" + number;
        item.addProperty("id", id);
        if (caption != null && !caption.isEmpty()) {
            item.addProperty("caption", caption);
        }
        item.addProperty("flippedBy", account.uid);
        JsonArray items = new JsonArray();
        items.add(item);
        items.addAll(magazine.getAsJsonArray("items"));
        magazine.add("items", items);
        return id;
    }

    /** Removes the item (by id, else by URL) from the magazine: its owner, or the contributor who flipped it. */
    JsonObject removeItem(ContentServer.Request request, ContentServer.Account account) {
        JsonObject magazine = findMagazine(request.param("target"));
        if (magazine == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No magazine " + request.param("target"));
        }
        JsonArray items = magazine.getAsJsonArray("items");
        for (int i = 0; i < items.size(); i++) {
            JsonObject item = items.get(i).getAsJsonObject();
            boolean matches = request.param("oid") != null ? item.get("id").getAsString().equals(request.param("oid"))
                    : item.get("sourceURL").getAsString().equals(request.param("url"));
            if (matches) {
                if (!ownerOf(magazine).equals(account.uid) && !account.uid.equals(item.get("flippedBy").getAsString())) {
                    return ContentServer.failure(ERROR_NOT_ALLOWED, "Not your item");
                }
                items.remove(i);
                server.save();
                return ContentServer.success();
            }
        }
        return ContentServer.failure(ERROR_NOT_FOUND, "No such item in " + request.param("target"));
    }

    // ---- images

    /** A URL an image can be uploaded to (the reserved parameter of imageURL). */
    JsonObject reserveUrl(ContentServer.Request request, ContentServer.Account account) {
        JsonObject answer = ContentServer.success();
        answer.addProperty("result", request.host() + "/v1/social/uploaded/" + account.uid + "-" + (uploads.size() + 1));
        uploads.put(account.uid + "-" + (uploads.size() + 1), null);
        return answer;
    }

    /** Keeps the image sent as the body at the reserved URL (or a new one) and answers that URL. */
    JsonObject upload(ContentServer.Request request, ContentServer.Account account) throws IOException {
        byte[] image = ContentServer.readAll(request.exchange.getRequestBody());
        if (image.length == 0) {
            return ContentServer.failure(400, "No image sent");
        }
        String reserved = request.param("reserved");
        String key = reserved != null && reserved.contains("/uploaded/")
                ? reserved.substring(reserved.lastIndexOf('/') + 1) : account.uid + "-" + (uploads.size() + 1);
        uploads.put(key, image);
        JsonObject answer = ContentServer.success();
        answer.addProperty("result", request.host() + "/v1/social/uploaded/" + key);
        return answer;
    }

    JsonObject sendUpload(ContentServer.Request request, ContentServer.Account account) throws IOException {
        byte[] image = request.path.size() > 3 ? uploads.get(request.path.get(3)) : null;
        if (image == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "Nothing uploaded at " + request.path);
        }
        ContentServer.send(request.exchange, 200, "image/jpeg", image);
        return null;
    }

    // ---- contributors and invites

    /** The owner, then each contributor, as the app's Commentary reads them. */
    JsonObject contributors(ContentServer.Request request, ContentServer.Account account) {
        JsonObject magazine = findMagazine(request.param("sectionid"));
        if (magazine == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No magazine " + request.param("sectionid"));
        }
        JsonArray list = new JsonArray();
        List<String> uids = new ArrayList<>();
        uids.add(ownerOf(magazine));
        for (JsonElement uid : magazine.getAsJsonArray("contributors")) {
            uids.add(uid.getAsString());
        }
        for (String uid : uids) {
            ContentServer.Account person = server.findAccount(uid);
            if (person != null) {
                JsonObject contributor = new JsonObject();
                contributor.addProperty("type", uid.equals(ownerOf(magazine)) ? "owner" : "contributor");
                contributor.addProperty("service", "flipboard");
                contributor.addProperty("userid", person.uid);
                contributor.addProperty("authorDisplayName", person.realName);
                contributor.addProperty("authorUsername", person.username);
                contributor.addProperty("canDelete", !uid.equals(ownerOf(magazine))
                        && (account.uid.equals(ownerOf(magazine)) || account.uid.equals(uid)));
                list.add(contributor);
            }
        }
        JsonObject answer = ContentServer.success();
        answer.add("contributors", list);
        return answer;
    }

    /** The owner removes a contributor; a contributor may remove themself. */
    JsonObject removeContributor(ContentServer.Request request, ContentServer.Account account) {
        JsonObject magazine = findMagazine(request.param("target"));
        String contributor = request.param("contributorid");
        if (magazine == null || !contains(magazine.getAsJsonArray("contributors"), contributor)) {
            return ContentServer.failure(ERROR_NOT_FOUND, contributor + " is not a contributor of " + request.param("target"));
        }
        if (!ownerOf(magazine).equals(account.uid) && !account.uid.equals(contributor)) {
            return ContentServer.failure(ERROR_NOT_ALLOWED, "Only the owner removes others");
        }
        magazine.getAsJsonArray("contributors").remove(new com.google.gson.JsonPrimitive(contributor));
        server.save();
        return ContentServer.success();
    }

    /**
     * A link to the section (result) and its permalink; asked for with createAction
     * inviteToContribute, the link carries a new invite token of the magazine.
     */
    JsonObject shortenSection(ContentServer.Request request, ContentServer.Account account) {
        String sectionId = request.param("sectionid");
        if (sectionId == null || !server.sections.containsKey(sectionId)) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No section " + sectionId);
        }
        String code = sectionId.substring(sectionId.lastIndexOf('/') + 1);
        String link = request.host() + "/s/" + code;
        if ("inviteToContribute".equals(request.param("createAction"))) {
            JsonObject magazine = findMagazine(sectionId);
            if (magazine == null) {
                return ContentServer.failure(400, sectionId + " is not a magazine");
            }
            if (!ownerOf(magazine).equals(account.uid) && !(magazine.get("magazineContributorsCanInviteOthers").getAsBoolean()
                    && contains(magazine.getAsJsonArray("contributors"), account.uid))) {
                return ContentServer.failure(ERROR_NOT_ALLOWED, "Not allowed to invite to " + sectionId);
            }
            String token = Long.toHexString(server.random.nextLong() & Long.MAX_VALUE);
            magazine.getAsJsonArray("invites").add(token);
            server.save();
            // The stand-in has no web host for invite pages: an invite link is the app link the
            // page would open, the magazine's id with the token (as FlipboardUrlHandler reads it).
            link = "flipboard://showSection/" + ContentServer.encode(sectionId + "?inviteToken=" + token)
                    + "?title=" + ContentServer.encode(magazine.get("title").getAsString());
        }
        JsonObject answer = ContentServer.success();
        answer.addProperty("result", link);
        JsonObject meta = new JsonObject();
        meta.addProperty("permalink", request.host() + "/section/" + ContentServer.encode(sectionId));
        answer.add("meta", meta);
        return answer;
    }

    /**
     * The feed of a magazine asked for with an invite token (section id "ID?inviteToken=T", from
     * an invite link): its items, and in its metadata the invite (while the token is unused) that
     * the app asks the user to accept.
     */
    List<JsonObject> invitedFeed(String sectionId, ContentServer.Account account, JsonObject meta, String host) {
        int query = sectionId.indexOf("?inviteToken=");
        JsonObject magazine = query < 0 ? null : findMagazine(sectionId.substring(0, query));
        if (magazine == null) {
            return null;
        }
        String token = sectionId.substring(query + "?inviteToken=".length());
        meta.add("section", ContentServer.sectionInfo(magazine.get("remoteid").getAsString(), magazine.get("title").getAsString(),
                magazine.get("description").getAsString(), "magazine", null, host));
        for (Map.Entry<String, JsonElement> field : magazine.getAsJsonObject("meta").entrySet()) {
            meta.getAsJsonObject("section").add(field.getKey(), field.getValue());
        }
        if (contains(magazine.getAsJsonArray("invites"), token)) {
            JsonObject author = magazine.getAsJsonObject("author");
            JsonObject invite = new JsonObject();
            invite.addProperty("service", "flipboard");
            invite.add("authorUsername", author.get("authorUsername"));
            invite.add("authorDisplayName", author.get("authorDisplayName"));
            invite.add("title", magazine.get("title"));
            invite.add("magazineTarget", magazine.get("magazineTarget"));
            invite.addProperty("inviteToken", token);
            meta.add("invite", invite);
        }
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement item : magazine.getAsJsonArray("items")) {
            items.add(item.getAsJsonObject());
        }
        return items;
    }

    /** The user becomes a contributor with a token that the magazine handed out (used once). */
    JsonObject acceptInvite(ContentServer.Request request, ContentServer.Account account) {
        JsonObject magazine = findMagazine(request.param("target"));
        if (magazine == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No magazine " + request.param("target"));
        }
        JsonArray invites = magazine.getAsJsonArray("invites");
        com.google.gson.JsonPrimitive token = new com.google.gson.JsonPrimitive(String.valueOf(request.param("inviteToken")));
        if (!invites.contains(token)) {
            return ContentServer.failure(ERROR_NOT_ALLOWED, "Not a valid invite");
        }
        if (!ownerOf(magazine).equals(account.uid) && !contains(magazine.getAsJsonArray("contributors"), account.uid)) {
            magazine.getAsJsonArray("contributors").add(account.uid);
        }
        invites.remove(token);
        server.save();
        return ContentServer.success();
    }

    static boolean contains(JsonArray array, String value) {
        return value != null && array.contains(new com.google.gson.JsonPrimitive(value));
    }

    // ---- boards

    JsonObject findBoard(ContentServer.Account account, String boardId) {
        for (JsonElement board : account.boards) {
            if (board.getAsJsonObject().get("boardId").getAsString().equals(boardId)) {
                return board.getAsJsonObject();
            }
        }
        return null;
    }

    /** New title and description; sections added, removed and excluded; the version goes up. */
    JsonObject updateBoard(ContentServer.Request request, ContentServer.Account account) {
        JsonObject board = findBoard(account, request.param("boardId"));
        if (board == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No board " + request.param("boardId"));
        }
        String title = request.param("title");
        if (title != null) {
            if (title.trim().isEmpty()) {
                return ContentServer.failure(400, "A board needs a title");
            }
            board.addProperty("title", title.trim());
        }
        if (request.param("description") != null) {
            board.addProperty("description", request.param("description"));
        }
        JsonArray subsections = board.getAsJsonArray("subsections");
        for (String id : request.params("removeSection")) {
            for (int i = subsections.size() - 1; i >= 0; i--) {
                if (subsections.get(i).getAsJsonObject().get("remoteid").getAsString().equals(id)) {
                    subsections.remove(i);
                }
            }
        }
        for (String id : request.params("addSection")) {
            if (server.sections.containsKey(id)) {
                subsections.add(ContentServer.topicInfo(server.sections.get(id)));
            }
        }
        if (!request.params("addExclusion").isEmpty()) {
            JsonArray exclusions = board.has("exclusions") ? board.getAsJsonArray("exclusions") : new JsonArray();
            for (String id : request.params("addExclusion")) {
                exclusions.add(id);
            }
            board.add("exclusions", exclusions);
        }
        board.addProperty("version", board.get("version").getAsInt() + 1);
        server.save();
        JsonObject answer = ContentServer.success();
        JsonArray results = new JsonArray();
        results.add(board);
        answer.add("results", results);
        return answer;
    }

    JsonObject deleteBoard(ContentServer.Request request, ContentServer.Account account) {
        JsonObject board = findBoard(account, request.param("boardId"));
        if (board == null) {
            return ContentServer.failure(ERROR_NOT_FOUND, "No board " + request.param("boardId"));
        }
        account.boards.remove(board);
        server.save();
        return ContentServer.success();
    }

    /** Topics to pick for a board on the root topic: every other topic of the server. */
    JsonObject customizeBoard(ContentServer.Request request, ContentServer.Account account) {
        String root = request.param("topicId");
        JsonArray topics = new JsonArray();
        for (JsonObject section : server.sections.values()) {
            if ("topic".equals(section.get("feedType").getAsString()) && !section.get("remoteid").getAsString().equals(root)) {
                topics.add(ContentServer.topicInfo(section));
            }
        }
        JsonObject group = new JsonObject();
        group.addProperty("title", server.sections.containsKey(root)
                ? "Topics to go with " + server.sections.get(root).get("title").getAsString() : "Topics");
        group.add("subsections", topics);
        JsonArray groups = new JsonArray();
        groups.add(group);
        JsonObject answer = ContentServer.success();
        answer.add("groups", groups);
        return answer;
    }
}
