/*
 * Orders File elements newest first by last-modified time; elements must be Files.
 */
package flipboard.io

import java.io.File
import java.util.Comparator

class LastModifiedComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int = compareValues((o2 as File).lastModified(), (o1 as File).lastModified())
}
