/*
 * Contract for a key-value store whose reads name the class or generic type wanted back, so an
 * implementation that keeps serialized data can rebuild the value.
 */
package flipboard.toolbox.cache;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Values kept under string keys.
 */
public interface Cache {

    void put(String key, Object value);

    /** The value under the key read as the class, or null if there is none. */
    <T> T getByClass(String key, Class<T> type);

    /** The value under the key read as the (generic) type, or null if there is none. */
    <T> T getByType(String key, Type type);

    /**
     * Forwards to getByType, so implementations only supply getByType and get follows it.
     */
    default <T> T get(String key, Type type) {
        return getByType(key, type);
    }

    void remove(String key);

    void clear();

    /** All entries, for inspection. */
    Map<String, Object> dump();
}
