/*
 * Contract for objects that expose an integer id and a text label.
 */
package flipboard.service;

public interface Labeled {
    public abstract int getId();
    public abstract String getLabel();
}
