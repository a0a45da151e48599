/*
 * Parses a TocSection from JSON holding two keys the model has no field for, checks that known
 * keys reach their getters and unknown ones land in getUnknownElements, then writes the section
 * back out and parses the output with Gson to check both kinds survive.
 */
package flipboard.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import flipboard.model.TocSection;
import org.junit.Test;

public class JsonHelperTest {

    @Test
    public void elementsWithNoFieldSurviveARoundTrip() {
        TocSection section = JsonHelper.fromJson(
                "{\"remoteid\":\"auth/news\",\"title\":\"News\",\"private\":true,\"tileColor\":\"#336699\",\"unreadCount\":5}",
                TocSection.class);
        assertEquals("auth/news", section.getRemoteid());
        assertEquals("News", section.getTitle());
        assertTrue(section.get_private());
        // tileColor has no field in the model, so it is kept in the unknown-element map under its
        // own key.
        assertEquals("#336699", section.getUnknownElements().get("tileColor"));

        // The output is parsed again so the checks look at element values rather than key order or
        // spacing.
        JsonObject written = new JsonParser().parse(JsonHelper.toJson(section)).getAsJsonObject();
        assertEquals("#336699", written.get("tileColor").getAsString());
        // an unknown whole number is written back as it came, not as 5.0
        assertEquals("5", written.get("unreadCount").toString());
        // The JSON key "private" is read through get_private and written back under the same key.
        assertTrue(written.get("private").getAsBoolean());
        assertEquals("auth/news", written.get("remoteid").getAsString());
        // the holder's own map field is not written as an element of its own
        assertTrue(!written.has("_more"));
    }
}
