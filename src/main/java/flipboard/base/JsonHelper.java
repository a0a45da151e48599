/*
 * Wraps one shared Gson instance, with UnknownElementsAdapterFactory registered, and routes every
 * read and write through it. Writers encode UTF-8 and flush. The fromJson methods let Gson's
 * exceptions through, while parse and read funnel into a private parse(Reader, Type) that turns
 * JsonParseException into null. The many similarly named methods are thin aliases that each
 * delegate to a single implementation, and the stream readers wrap the input in an ItemBundle.
 */
package flipboard.base;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import flipboard.json.ItemBundle;

/**
 * The app's JSON reading and writing (Gson). The {@code parse}/{@code read} family returns null
 * when the input can't be read or isn't valid JSON for the type; {@code fromJson} throws.
 */
public final class JsonHelper {

    /**
     * Every byte and stream conversion uses it, so input is decoded as UTF-8 whatever the platform
     * default is.
     */
    static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Shared by all callers; Gson instances are thread-safe, and the factory applies to every type
     * read or written.
     */
    static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new UnknownElementsAdapterFactory())
            .create();

    private JsonHelper() {
    }

    // ---- to JSON

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static void writeJson(Object object, OutputStream out) throws IOException {
        // The writer is not closed, so the caller's stream stays open; flush pushes the buffered
        // characters into out.
        Writer writer = new OutputStreamWriter(out, UTF_8);
        GSON.toJson(object, writer);
        writer.flush();
    }

    /** Writes the object's JSON to the file, replacing it; returns false if that failed. */
    public static boolean writeToFile(Object object, File file) {
        OutputStream out = null;
        try {
            // Opening the file truncates any earlier contents.
            out = new FileOutputStream(file);
            writeJson(object, out);
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        } finally {
            // Runs on success and failure alike; errors on close are ignored, so the result
            // reflects only the write.
            closeQuietly(out);
        }
    }

    public static boolean write(Object object, File file) {
        return writeToFile(object, file);
    }

    // ---- from JSON, throwing on bad input

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T fromJson(String json, SuggestionListTypeToken<T> typeToken) {
        return GSON.fromJson(json, typeToken.getType());
    }

    public static <T> T fromJson(byte[] json, Class<T> type) {
        return GSON.fromJson(new InputStreamReader(new ByteArrayInputStream(json), UTF_8), type);
    }

    public static <T> T fromJsonBytes(byte[] json, Class<T> type) {
        return fromJson(json, type);
    }

    /** The values of a stream of JSON values, read one at a time. */
    public static <T> ItemBundle<T> fromJson(InputStream in, Class<T> type) {
        // The stream is not closed here.
        return new ItemBundle<>(GSON, in, type);
    }

    public static <T> ItemBundle<T> parseStream(InputStream in, Class<T> type) {
        return fromJson(in, type);
    }

    public static <T> ItemBundle<T> parseItems(InputStream in, Class<T> type) {
        return fromJson(in, type);
    }

    public static <T> ItemBundle<T> streamObjects(InputStream in, Class<T> type) {
        return fromJson(in, type);
    }

    public static <T> ItemBundle<T> readJsonValues(InputStream in, Class<T> type) {
        return fromJson(in, type);
    }

    // ---- from JSON, null on bad input

    public static <T> T parse(String json, Class<T> type) {
        return parse(new java.io.StringReader(json), (Type) type);
    }

    public static <T> T parse(byte[] json, Class<T> type) {
        return parse(json, (Type) type);
    }

    public static <T> T parse(byte[] json, Type type) {
        return parse(new InputStreamReader(new ByteArrayInputStream(json), UTF_8), type);
    }

    /** Reads one value from the stream and closes it. */
    public static <T> T parse(InputStream in, Class<T> type) {
        // The stream is closed even when parsing returns null or throws a runtime exception.
        try {
            return parse(new InputStreamReader(in, UTF_8), (Type) type);
        } finally {
            closeQuietly(in);
        }
    }

    public static <T> T parse(File file, Class<T> type) {
        return readFromFile(file, type);
    }

    public static <T> T readFromFile(File file, Class<T> type) {
        // A file that is missing or cannot be opened gives null, just as bad JSON does.
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            return null;
        }
        return parse(in, type);
    }

    public static Object read(InputStream in, Type type) {
        // Unlike parse(InputStream, Class), this leaves the stream open.
        return parse(new InputStreamReader(in, UTF_8), type);
    }

    public static Object read(byte[] json, Type type) {
        return parse(json, type);
    }

    public static <T> T read(byte[] json, SuggestionListTypeToken<T> typeToken) {
        return parse(json, typeToken.getType());
    }

    private static <T> T parse(Reader reader, Type type) {
        try {
            // JsonSyntaxException and JsonIOException both extend JsonParseException, so bad
            // syntax and read errors inside Gson both give null.
            return GSON.fromJson(reader, type);
        } catch (JsonParseException e) {
            return null;
        }
    }

    // ----

    /** The name a usage category goes by in reports. */
    public static String getCategoryName(Enum<?> category) {
        // Returns null for null and otherwise the constant's declared name, so renaming a constant
        // changes the reported name.
        return category == null ? null : category.name();
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
