/*
 * Shows SearchResult suggestions as single TextView rows, with no header or footer. Each row gets
 * the shared click listener when it is created. When bound, it gets the suggestion's title as text
 * and its publishId as tag, so a handler can read from the view which suggestion was tapped.
 */
package com.helpshift.support.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.SearchResult;

import java.util.List;

public final class SuggestionAdapter extends RecyclerView.Adapter {
    private List<SearchResult> items;
    private View.OnClickListener clickListener;

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = (TextView) LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.hs_simple_recycler_view_item, parent, false);
        // Set once for each created view; recycled views keep it, so onBindViewHolder only updates
        // the text and tag.
        view.setOnClickListener(clickListener);
        return new SuggestionHolder(view);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SuggestionHolder viewHolder = (SuggestionHolder) holder;
        SearchResult suggestion = items.get(position);
        viewHolder.textView.setText(suggestion.title);
        viewHolder.textView.setTag(suggestion.publishId);
    }

    /**
     * SuggestionAdapter constructor
     * @param items The suggestions to show
     * @param clickListener the click handler for the recycler
     */
    public SuggestionAdapter(final List<SearchResult> items,
                             final View.OnClickListener clickListener) {
        super();
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        // One row per suggestion; an empty list shows no rows.
        return items.size();
    }

    protected static final class SuggestionHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SuggestionHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
