/*
 * Shows a list of ListItem titles as single TextView rows, all sharing one click listener that is
 * attached when each row is created. When a row is bound, its text becomes the item's title and
 * its tag becomes the item's publicId. That tag is what distinguishes the tapped row to a handler
 * reading the view.
 */
package com.helpshift.support.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.ListItem;

import java.util.List;

public final class SimpleListAdapter extends RecyclerView.Adapter {
    private List<ListItem> items;
    private View.OnClickListener clickListener;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.hs_simple_recycler_view_item, parent, false);
        // Attached when the view is created because the listener does not vary by row; only the
        // tag set in onBindViewHolder changes.
        view.setOnClickListener(clickListener);
        return new SimpleListHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SimpleListHolder viewHolder = (SimpleListHolder) holder;
        ListItem item = items.get(position);
        viewHolder.textView.setText(item.title);
        viewHolder.textView.setTag(item.publicId);
    }

    /**
     * SimpleListAdapter constructor
     * @param items The list of items to use as the recycler data
     * @param clickListener the click handler for the recycler
     */
    public SimpleListAdapter(final List<ListItem> items,
                             final View.OnClickListener clickListener) {
        super();
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        // The row count follows the list passed to the constructor, which is stored by reference.
        return items.size();
    }

    protected static final class SimpleListHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SimpleListHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
