/*
 * Holds one shared Random for all picks, so repeated calls don't create new generators.
 */
package flipboard.util;

import java.util.List;
import java.util.Random;

/**
 * List helpers.
 */
public final class ListUtil {

    private static final Random random = new Random();

    private ListUtil() {
    }

    /** One item of the list, chosen at random; null for a null or empty list. */
    public static <T> T pickItem(List<T> items) {
        if (items == null || items.isEmpty()) {
            return null;
        }
        // nextInt(size) returns 0 to size-1 with equal chances; a list of 3 yields index 0, 1 or
        // 2.
        return items.get(random.nextInt(items.size()));
    }
}
