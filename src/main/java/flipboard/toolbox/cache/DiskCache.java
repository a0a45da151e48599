/*
 * Stores each entry as one file, named after its key, in a single directory, with a JSON
 * serializer turning values into bytes and back. Every operation that touches the files is
 * synchronized on the instance, so writes, reads, removals and dump don't interleave within one
 * instance. A null value removes the entry, and read or write failures are logged and look like a
 * missing entry rather than an exception.
 */
package flipboard.toolbox.cache;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import flipboard.json.JsonSerializer;

/**
 * A {@link Cache} that keeps each value in its own file in a directory, written with a
 * serializer. A value is written to a temporary file first and then moved into place, so a
 * reader never sees half a value.
 */
public class DiskCache implements Cache {

    private static final String TAG = "DiskCache";

    private final File dir;
    private final JsonSerializer serializer;

    public DiskCache(File dir, JsonSerializer serializer) {
        this.dir = dir;
        this.serializer = serializer;
    }

    /**
     * Characters other than letters, digits, dot, underscore and hyphen become underscores, so
     * keys that differ only there share a file, e.g. "a/b" and "a:b" both map to "a_b". A name
     * that is already safe maps to itself.
     */
    private File fileFor(String key) {
        // keys are ids and names; keep them file-name safe
        return new File(dir, key.replaceAll("[^A-Za-z0-9._-]", "_"));
    }

    @Override
    public synchronized void put(String key, Object value) {
        if (value == null) {
            remove(key);
            return;
        }
        // Creates the directory on first write, so a cache can be built before its directory
        // exists.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        File file = fileFor(key);
        // The temporary file sits in the same directory, so the rename stays on one file system.
        File tmp = new File(dir, file.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            serializer.serialize(value, out);
            out.close();
            // Cleared after a successful close so the finally block doesn't close the stream a
            // second time.
            out = null;
            if (!tmp.renameTo(file)) {
                throw new IOException("can't move " + tmp + " to " + file);
            }
        } catch (IOException e) {
            Log.w(TAG, "can't write " + key, e);
            // The temporary file is dropped and the caller isn't told; the failure only reaches
            // the log.
            tmp.delete();
        } finally {
            close(out);
        }
    }

    public void save(String key, Object value) {
        put(key, value);
    }

    @Override
    public <T> T getByClass(String key, Class<T> type) {
        return getByType(key, type);
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T getByType(String key, Type type) {
        File file = fileFor(key);
        // A missing file is the normal miss; an unreadable one is logged and also gives null.
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return (T) serializer.deserialize(in, type);
        } catch (IOException e) {
            Log.w(TAG, "can't read " + key, e);
            return null;
        } finally {
            close(in);
        }
    }

    public <T> T load(String key, Type type) {
        return getByType(key, type);
    }

    @Override
    public synchronized void remove(String key) {
        fileFor(key).delete();
    }

    @Override
    public synchronized void clear() {
        // Deletes every file in the directory, leftover .tmp files included.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** Every entry, read as plain JSON values (maps, lists, strings, numbers). */
    @Override
    public synchronized Map<String, Object> dump() {
        Map<String, Object> entries = new LinkedHashMap<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Leftover temporary files are skipped. Each file name is passed back as a key,
                // and since names are already safe, fileFor maps them to the same file; entries
                // are therefore keyed by file name, not by the original key.
                if (!file.getName().endsWith(".tmp")) {
                    Object value = getByType(file.getName(), Object.class);
                    if (value != null) {
                        entries.put(file.getName(), value);
                    }
                }
            }
        }
        return entries;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
