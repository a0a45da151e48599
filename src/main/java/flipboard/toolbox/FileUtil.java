/*
 * Static file helpers: quiet closing, recursive delete and size, and a size formatted with binary
 * units.
 */
package flipboard.toolbox;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * File helpers.
 */
public final class FileUtil {

    private FileUtil() {
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Close failures are dropped; a null argument is ignored.
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Deletes the file, or the directory with everything in it; false if something stayed. */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = true;
        // Children are removed first because a directory that is not empty cannot be deleted.
        // listFiles is null for a plain file.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // The loop keeps going after a failure, so as much as possible is removed, while
                // the false result is still remembered.
                deleted &= delete(child);
            }
        }
        return file.delete() && deleted;
    }

    /** The bytes the file, or the directory with everything in it, takes. */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        // A null listing counts as a plain file. For a directory, only its contents are added up,
        // not the directory entry itself.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getSize(child);
        }
        return size;
    }

    /** A size for people to read, e.g. 1536 gives "1.5 KB". */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String units = "KMGTPE";
        // The floor of log base 1024 picks the unit. For example, 5000000 bytes gives 2.22, which
        // floors to 2, and 5000000 / 1048576 prints as "4.8 MB". The cap at 6 keeps very large
        // values on E.
        int exponent = (int) (Math.log(bytes) / Math.log(1024));
        exponent = Math.min(exponent, units.length());
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(1024, exponent), units.charAt(exponent - 1));
    }
}
