/*
 * Holds an immutable pair of strings, a label and a value.
 */
package flipboard.util;

public final class StringPair {
    public final String label;
    public final String value;

    public StringPair(String label, String value) {
        this.label = label;
        this.value = value;
    }
}
