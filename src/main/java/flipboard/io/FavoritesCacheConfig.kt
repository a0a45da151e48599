/*
 * Holds the cache folder name, the persister keys, and the persister, which is built once on first
 * use.
 */
package flipboard.io

import flipboard.toolbox.persist.MemoryBackedPersister

val CACHE_NAME = "user-data-cache"
val KEY_FAVORITES = "favorites"
val KEY_VERSION = "version"

val userPersister: MemoryBackedPersister by lazy(CacheProvider)
