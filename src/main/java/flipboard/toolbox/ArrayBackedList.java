/*
 * Presents an array as a fixed-size List that keeps a reference to the array itself, so later
 * writes to the array show through the list.
 */
package flipboard.toolbox;

import java.util.AbstractList;
import java.util.RandomAccess;

/** An efficient implementation of {@link java.util.AbstractList} backed by a fixed array. */
public final class ArrayBackedList<T> extends AbstractList<T> implements RandomAccess {

    private final T[] items;

    /**
     * The array is stored as given, and its length fixes size() for the list's whole life.
     */
    public ArrayBackedList(T[] items) {
        this.items = items;
    }

    @Override
    public final T get(final int index) {
        return items[index];
    }

    @Override
    public final int size() {
        return items.length;
    }

    @Override
    public final boolean contains(final Object object) {
        // The search calls each element's equals with the probe and stops at the first match.
        boolean found = false;
        for (T item : items) {
            if (item.equals(object)) {
                found = true;
                break;
            }
        }
        return found;
    }
}
