/*
 * Hands the reading and writing of whole JSON documents to JsonHelper: the static fromJson reads
 * from a byte array, and the instance methods work on streams.
 */
package flipboard.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;

import flipboard.base.JsonHelper;

/**
 * Turns values into JSON and back, for whole documents; a disk cache stores its entries
 * through one.
 */
public class JsonSerializer {

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return JsonHelper.fromJson(json, type);
    }

    public void serialize(Object value, OutputStream out) throws IOException {
        JsonHelper.writeJson(value, out);
    }

    /** The value read from the stream, or null if it isn't valid JSON for the type. */
    public Object deserialize(InputStream in, Type type) {
        return JsonHelper.read(in, type);
    }
}
