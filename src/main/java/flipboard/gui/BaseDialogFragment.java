/*
 * Base adapter for spinner-style lists that takes care of view recycling. When no convertView is
 * passed, it asks the subclass to create a view; either way it then binds the item at that
 * position. Subclasses supply createView, bindView and getItem. The open drop-down uses
 * createDropDownView, which by default gives the same view as the closed spinner.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Convenience base adapter for {@link android.widget.Spinner} related items.
 * Creates views on demand and binds the items to them.
 */
public abstract class BaseDialogFragment<T> extends BaseAdapter {
    private final LayoutInflater inflater;

    public BaseDialogFragment(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled convertView is reused as it is; only a fresh view is created, and a null from
        // createView fails at once instead of reaching bindView.
        if (convertView == null) {
            view = createView(inflater, parent);
            if (view == null) {
                throw new IllegalStateException("newView result must not be null.");
            }
        } else {
            view = convertView;
        }

        bindView(getItem(position), view);
        return view;
    }

    @Override public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = createDropDownView(inflater, parent);
            if (view == null) {
                throw new IllegalStateException("newDropDownView result must not be null.");
            }
        } else {
            view = convertView;
        }

        bindView(getItem(position), view);
        return view;
    }

    public abstract View createView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Override to give the open drop-down its own layout; by default it is the same as createView.
     */
    public View createDropDownView(LayoutInflater inflater, ViewGroup parent) {
        return createView(inflater, parent);
    }

    public abstract void bindView(T t, View view);

    @Override
    public abstract T getItem(int position);
}
