/*
 * Turns the bytes an account stored as a JSON object into a map of names to values. The map stays
 * empty until restore parses something, and getMetadata hands it out. The account is kept only to
 * name its service in the warning logged for unreadable data.
 */
package flipboard.service;

import flipboard.base.JsonHelper;
import flipboard.util.FlipLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of an account as stored in the metaData column by older versions: a JSON object
 * of names and values. Account reads it once to move the values into its Meta.
 */
public class MetadataCache {

    private final Account account;
    private Map<String, Object> metadata = new HashMap<>();

    public MetadataCache(Account account) {
        this.account = account;
    }

    /** Reads the stored bytes; missing or unreadable data leaves the metadata empty. */
    @SuppressWarnings("unchecked")
    public void restore(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        Map<String, Object> parsed = JsonHelper.parse(data, Map.class);
        if (parsed != null) {
            // The parsed map is copied into a new HashMap, so the held map is a HashMap whatever
            // map type the parser returned.
            metadata = new HashMap<>(parsed);
        } else {
            FlipLog.MAIN.warn("unreadable metadata for account %s", account.getService());
        }
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }
}
