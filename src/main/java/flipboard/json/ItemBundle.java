/*
 * Wraps a stream in a lenient Gson JsonReader and hands its values out through an iterator. Each
 * next() has Gson read one whole value of the given type from the shared reader. hasNext() peeks
 * for the end of the document, and after close() it always answers false.
 */
package flipboard.json;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Reads a stream of JSON values written one after the other (as the feed endpoints send them)
 * one value at a time. The caller must close it; {@code toList()} drains and closes it.
 */
public class ItemBundle<T> implements Iterator<T>, Closeable {

    private final Gson gson;
    private final Type type;
    private final JsonReader reader;
    private boolean closed;

    public ItemBundle(Gson gson, InputStream in, Type type) {
        this.gson = gson;
        this.type = type;
        // The bytes are always decoded as UTF-8, not in the platform's default charset.
        this.reader = new JsonReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        // several top-level values in one stream
        this.reader.setLenient(true);
    }

    @Override
    public boolean hasNext() {
        if (closed) {
            return false;
        }
        try {
            // peek() looks ahead without using the token up; an I/O failure is thrown again
            // unchecked, because iterator methods cannot throw IOException.
            return reader.peek() != JsonToken.END_DOCUMENT;
        } catch (IOException e) {
            throw new JsonParseException(e);
        }
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Gson takes exactly one value from the reader and leaves it at the start of the next; a
        // malformed value throws from here.
        return gson.fromJson(reader, type);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        if (!closed) {
            // Marked closed before the reader is closed, so a failed close is not tried again and
            // hasNext stays false; errors from closing are dropped.
            closed = true;
            try {
                reader.close();
            } catch (IOException ignored) {
            }
        }
    }
}
