/*
 * Puts a small in-memory LRU layer in front of another Cache and writes to that cache in the
 * background. Reads check memory first and fall back to the backing cache, copying hits into
 * memory. Writes reach memory at once and are queued for the backing cache, with pending recording
 * the newest value per key so only that one gets written. remove and clear drop both layers and
 * the queue under the pending lock.
 */
package flipboard.toolbox.persist

import android.os.AsyncTask
import flipboard.toolbox.cache.Cache
import android.util.LruCache
import java.lang.reflect.Type

class MemoryBackedPersister(private val persister: Cache) : Cache {
    /**
     * Holds at most 10 entries; least recently used entries fall out first.
     */
    private val memory = LruCache<String, Any>(10)

    /**
     * Newest not-yet-persisted value per key. Its lock also guards every write, removal and clear
     * on the backing cache, so a background write can't interleave with them.
     */
    private val pending = HashMap<String, Any>()

    /**
     * The memory copy is visible at once; the persisted write happens later on a background
     * thread, so a fresh reader of the persister may not see it yet.
     */
    override fun put(key: String, value: Any) {
        memory.put(key, value)
        synchronized(pending) { pending[key] = value }
        object : AsyncTask<Void, Void, Void>() {
            override fun doInBackground(vararg params: Void?): Void? {
                synchronized(pending) {
                    // Identity check: if put runs twice for a key before the first task runs, the
                    // first task finds the newer value and skips, so only the latest is written.
                    // After remove or clear the entry is gone, and a queued write does nothing.
                    if (pending[key] === value) {
                        persister.put(key, value)
                        pending.remove(key)
                    }
                }
                return null
            }
        }.execute()
    }

    override fun <T : Any?> getByClass(key: String, type: Class<T>): T? {
        var value: Any? = memory.get(key)
        if (value == null) {
            value = persister.getByClass(key, type)
        }
        // A value read from the persister is promoted into memory so the next read skips it.
        if (value != null) {
            memory.put(key, value)
        }
        // Unchecked cast: an entry stored under the key with a different type surfaces as a
        // ClassCastException at the caller.
        return value as T?
    }

    /**
     * Same read path as getByClass, with the generic type passed through to the backing cache.
     */
    override fun <T : Any?> getByType(key: String, type: Type): T? {
        var value: Any? = memory.get(key)
        if (value == null) {
            value = persister.getByType(key, type)
        }
        if (value != null) {
            memory.put(key, value)
        }
        return value as T?
    }

    /**
     * Memory is dropped first, outside the lock; pending is cleared under the lock so a queued
     * write for the key can't bring the value back.
     */
    override fun remove(key: String) {
        memory.remove(key)
        synchronized(pending) {
            pending.remove(key)
            persister.remove(key)
        }
    }

    override fun clear() {
        memory.evictAll()
        synchronized(pending) {
            pending.clear()
            persister.clear()
        }
    }

    /**
     * Reflects only the persister, so entries whose background write is still pending are left
     * out.
     */
    override fun dump(): Map<String, Any> = persister.dump()
}
