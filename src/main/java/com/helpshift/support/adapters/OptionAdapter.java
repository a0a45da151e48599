/*
 * Shows a list of OptionItem titles as single TextView rows. Each row gets one shared click
 * listener when it is created and is tagged with its adapter position when bound, so a handler can
 * map a tapped view back to an entry in items.
 */
package com.helpshift.support.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.model.OptionItem;

import java.util.List;

public final class OptionAdapter extends RecyclerView.Adapter {
    private List<? extends OptionItem> items;
    private View.OnClickListener clickListener;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.hs__simple_list_item_1, parent, false);
        // Set when the view is created rather than on bind, because the listener is the same for
        // every row.
        view.setOnClickListener(clickListener);
        return new TextViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TextViewHolder viewHolder = (TextViewHolder) holder;
        OptionItem item = items.get(position);
        String text;
        // A title resource id of 0 means no resource was given.
        if (item.getTitleResId() != 0) {
            // a string resource was supplied, otherwise the plain title is used
            text = viewHolder.textView.getResources().getString(item.getTitleResId());
        } else {
            text = item.getTitle();
        }
        viewHolder.textView.setText(text);
        // The tag is the position, not an item id, so it identifies an entry in items only while
        // the list keeps the order it had at binding.
        viewHolder.textView.setTag(position);
    }

    /**
     * OptionAdapter constructor
     * @param items The option items
     * @param clickListener the click handler for the recycler
     */
    public OptionAdapter(final List<? extends OptionItem> items,
                         final View.OnClickListener clickListener) {
        super();
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    protected static final class TextViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public TextViewHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
