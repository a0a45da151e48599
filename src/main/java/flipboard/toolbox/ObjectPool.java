/*
 * Reuses objects by key. Each key gets a list capped at binCapacity, and every access is
 * synchronized on the pool. Objects that implement Poolable are told when they enter and leave a
 * bin.
 */
package flipboard.toolbox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps objects for reuse, in a bin per key (a view type, a class ...). Each bin holds a
 * limited number; what doesn't fit is dropped.
 */
public class ObjectPool<K> {

    /** An object that wants to know when it enters and leaves a pool's bin. */
    public interface Poolable {

        /**
         * Called inside the pool's lock, so an implementation should not wait on other threads
         * that use the pool.
         */
        void onAddToBin(ObjectPool objectPool);

        void onRemoveFromBin(ObjectPool objectPool);
    }

    private final Map<K, List<Object>> bins;
    private final int binCapacity;

    /**
     * @param expectedKeys how many keys the pool is expected to see
     * @param binCapacity  the most objects kept per key
     */
    public ObjectPool(int expectedKeys, int binCapacity) {
        // Twice the expected key count keeps the map under HashMap's default 0.75 load factor, so
        // it does not need to grow for that many keys; a value of 0 or less is treated as 1.
        this.bins = new HashMap<>(Math.max(1, expectedKeys) * 2);
        this.binCapacity = binCapacity;
    }

    /** An object kept under the key, or null if there is none. */
    public synchronized <T> T obtain(K key, Class<T> type) {
        List<Object> bin = bins.get(key);
        if (bin == null || bin.isEmpty()) {
            return null;
        }
        // Takes from the end of the list, so the object released most recently is handed out
        // first.
        Object object = bin.remove(bin.size() - 1);
        if (object instanceof Poolable) {
            ((Poolable) object).onRemoveFromBin(this);
        }
        // The caller must pass the type stored under the key; otherwise this throws
        // ClassCastException after the object has already left the bin.
        return type.cast(object);
    }

    /** Keeps the object under the key for reuse, if the key's bin has room. */
    public synchronized void release(K key, Object object) {
        if (object == null) {
            return;
        }
        List<Object> bin = bins.get(key);
        if (bin == null) {
            // A bin is created on the first release for a key, even if the object is then not
            // kept.
            bin = new ArrayList<>(binCapacity);
            bins.put(key, bin);
        }
        // A full bin drops the object. contains compares with equals, so an object equal to one
        // already kept is not added twice.
        if (bin.size() < binCapacity && !bin.contains(object)) {
            bin.add(object);
            if (object instanceof Poolable) {
                ((Poolable) object).onAddToBin(this);
            }
        }
    }

    /**
     * get and put are plain aliases of obtain and release.
     */
    public <T> T get(K key, Class<T> type) {
        return obtain(key, type);
    }

    public void put(K key, Object object) {
        release(key, object);
    }
}
