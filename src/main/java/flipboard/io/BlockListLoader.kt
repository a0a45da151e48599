/*
 * Feeds the contents of each emitted watched file to AdBlocker.parseHostList; a file that reads as
 * null leaves the old list in place.
 */
package flipboard.io

import flipboard.service.WatchedFile
import rx.functions.Action1

object BlockListLoader : Action1<WatchedFile> {
    override fun call(watchedFile: WatchedFile) {
        val bytes: ByteArray? = watchedFile.readBytes()
        if (bytes != null) {
            AdBlocker.parseHostList(bytes)
        }
    }
}
