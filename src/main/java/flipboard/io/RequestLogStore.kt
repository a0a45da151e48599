/*
 * Saves request log entries as JSON files in a requestLogs directory under the app cache and reads
 * them back newest first. The directory is set up once on first use. saveEntry writes one file per
 * entry, then keeps only the 50 most recently modified files. getInterceptor exposes the
 * interceptor that supplies the entries.
 */
package flipboard.io

import flipboard.base.JsonHelper
import flipboard.model.RequestLogEntry
import flipboard.service.FlipboardManager
import okhttp3.Interceptor
import java.io.File

object RequestLogStore {

    private val cacheDir: File
    init {
        cacheDir = FlipboardManager.instance.appContext.cacheDir.let { cacheDir ->
            File(cacheDir, "requestLogs").apply {
                if (isFile) {
                    // A plain file with this name would block the directory, so remove it first.
                    delete()
                }
                mkdirs()
            }
        }
    }

    @Synchronized fun saveEntry(logEntry: RequestLogEntry) {
        val fileName = "${logEntry.startTimeUTC}-${System.currentTimeMillis()}.json"
        val targetFile = File(cacheDir, fileName)
        targetFile.delete()
        JsonHelper.writeToFile(logEntry, targetFile)

        // Keep at most last 50 entries. Delete the rest
        cacheDir.listFiles()?.sortedWith(LastModifiedComparator())?.drop(50)?.forEach { it.delete() }
    }

    /**
     * listFiles returns null if the directory cannot be read, which gives an empty list; files
     * that read back as null are skipped.
     */
    fun loadEntries(): List<RequestLogEntry> =
        cacheDir.listFiles()?.sortedByDescending { it.lastModified() }
            ?.mapNotNull { JsonHelper.readFromFile(it, RequestLogEntry::class.java) }
        ?: emptyList()

    fun getInterceptor(): Interceptor = RequestLogInterceptor

}
