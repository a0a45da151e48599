/*
 * Builds the persister behind userPersister: a memory-backed layer over a JSON disk cache in a
 * subfolder of the app's cache directory.
 */
package flipboard.io

import flipboard.json.JsonSerializer
import flipboard.service.FlipboardManager
import flipboard.toolbox.cache.DiskCache
import flipboard.toolbox.persist.MemoryBackedPersister
import java.io.File

internal object CacheProvider : () -> MemoryBackedPersister {

  override fun invoke(): MemoryBackedPersister {
    val homeDir = FlipboardManager.instance.appContext.cacheDir
    val userDataCacheDir = File(homeDir, CACHE_NAME)
    // The result of mkdir is ignored, so an existing folder is simply reused.
    userDataCacheDir.mkdir()
    return MemoryBackedPersister(DiskCache(userDataCacheDir, JsonSerializer()))
  }
}
