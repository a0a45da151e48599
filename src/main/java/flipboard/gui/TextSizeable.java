/*
 * A single-method interface; the size is a whole number in the given unit.
 */
package flipboard.gui;

/**
 * A text widget whose text size can be set in any {@link android.util.TypedValue} unit.
 */
public interface TextSizeable {

    void setTextSizeInUnit(int unit, int size);
}
