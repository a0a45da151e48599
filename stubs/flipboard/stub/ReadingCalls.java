/*
 * Stands in for the content API's reading calls (section feed, detail view): it lengthens the
 * data file's sections with the items of data/reading.json (more than a page, and one of each
 * kind the section and detail views lay out: image, album, audio, video, section link, status,
 * magazine page), tags each item with its section's topic, and answers /v1/social/read and
 * /v1/social/unread, keeping each user's read item ids (Account.readItems). The ad server's
 * full-page ads get their asset images, hot spot click values and viewed metric here.
 */
package flipboard.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

final class ReadingCalls {

    private final ContentServer server;

    ReadingCalls(ContentServer server) throws IOException {
        this.server = server;
        JsonObject more = ContentServer.readResource("data/reading.json").getAsJsonObject();
        for (Map.Entry<String, JsonElement> section : more.entrySet()) {
            server.sections.get(section.getKey()).getAsJsonArray("items").addAll(section.getValue().getAsJsonArray());
        }
        // Every item of the stand-in is an article a user may read (FeedItem.canRead); items without
        // section links are tagged with their section's topic (the topic tag a tap opens).
        for (JsonObject section : server.sections.values()) {
            JsonObject topic = new JsonObject();
            topic.addProperty("type", "topic");
            for (String field : new String[] {"remoteid", "title", "feedType"}) {
                topic.add(field, section.get(field));
            }
            topic.addProperty("service", "flipboard");
            JsonArray links = new JsonArray();
            links.add(topic);
            for (JsonElement item : section.getAsJsonArray("items")) {
                item.getAsJsonObject().addProperty("canRead", true);
                if (!item.getAsJsonObject().has("sectionLinks")) {
                    item.getAsJsonObject().add("sectionLinks", links);
                }
            }
        }
        server.register("v1/social/read", true, this::markRead);
        server.register("v1/social/unread", true, this::markRead);
    }

    /**
     * A full-page ad as the app's Ad.Asset reads it: each asset an image of the stand-in at its
     * size, each hot spot reporting the ad's click value; the viewed metric has a value of its own.
     */
    static void fullPageAd(JsonObject ad, String token, String host) {
        for (JsonElement element : ad.getAsJsonArray("assets")) {
            JsonObject asset = element.getAsJsonObject();
            asset.addProperty("url", host + "/images/" + ad.get("id").getAsString() + ".png?w="
                    + asset.get("width") + "&h=" + asset.get("height"));
            for (JsonElement spot : asset.getAsJsonArray("hot_spots")) {
                spot.getAsJsonObject().addProperty("click_value", token + "-click");
            }
        }
        JsonObject metrics = new JsonObject();
        metrics.addProperty("viewed", token + "-viewed");
        ad.add("metric_values", metrics);
        for (String field : new String[] {"id", "live", "imageColor"}) {
            ad.remove(field);
        }
    }

    JsonObject markRead(ContentServer.Request request, ContentServer.Account account) {
        Set<String> ids = account.readItems;
        if (request.endpoint().endsWith("unread")) {
            ids.removeAll(request.params("oid"));
        } else {
            ids.addAll(request.params("oid"));
        }
        server.save();
        return ContentServer.success();
    }
}
