/*
 * Spinner adapter that lists every constant of an enum class, each shown as its String.valueOf
 * text in the platform's simple spinner layouts. With nullFirst, an extra null entry takes
 * position 0 and offset moves every constant down by one.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

public final class FeedItemView<T extends Enum<T>> extends BaseDialogFragment {
    private final boolean nullFirst;
    private final int offset;
    private final T[] values;

    @Override public final void bindView(Object t, View view) {
        // A null entry is displayed as "null" because String.valueOf accepts null.
        Enum<T> enumeration = (Enum) t;
        TextView text1 = (TextView) ButterKnife.findById(view, android.R.id.text1);
        text1.setText(String.valueOf(enumeration));
    }

    @Override public final Object getItem(int position) {
        return getItemAt(position);
    }

    public FeedItemView(Context context, Class<T> vals) {
        this(context, vals, false);
    }

    private FeedItemView(Context context, Class<T> vals, boolean nullFirst) {
        super(context);
        values = vals.getEnumConstants();
        this.nullFirst = nullFirst;
        // An offset of 1 makes getCount one larger and maps position p to constant p - 1.
        offset = nullFirst ? 1 : 0;
    }

    @Override public final int getCount() {
        return values.length + offset;
    }

    public final T getItemAt(int position) {
        // E.g. 3 constants with nullFirst: count is 4, position 0 is null and position 3 is
        // values[2]; without nullFirst, position is the index.
        return nullFirst && position == 0 ? null : values[position - offset];
    }

    @Override public final long getItemId(int position) {
        return position;
    }

    @Override public final View createView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(android.R.layout.simple_spinner_item, viewGroup, false);
    }

    @Override public final View createDropDownView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        return layoutInflater.inflate(android.R.layout.simple_spinner_dropdown_item, viewGroup, false);
    }
}
