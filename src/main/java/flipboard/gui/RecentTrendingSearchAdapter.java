/*
 * Feeds a list widget from one list of SuggestedSearchItem entries, drawing three row kinds: the
 * recent-searches header, any other header, and plain suggestion rows. getItemViewType picks the
 * kind by comparing a header's text with the localized recent_searches string, and getView
 * inflates or recycles the matching layout. The recent header's clear link removes every entry
 * ahead of the trending header from the shared list, redraws the rows and overwrites the stored
 * recent searches preference.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.model.SuggestedSearchItem;
import flipboard.service.FlipboardManager;

import java.util.List;

/*
* The list is populated with items from trending topic and user's recent search.
* Also this class handles the clearing of recent search keywords.
 */
public final class RecentTrendingSearchAdapter extends BaseAdapter {

    /**
     * This is the same list object the caller passed in, so the clear action removes entries from
     * the caller's list in place.
     */
    List<SuggestedSearchItem> items;
    final Context context;

    /**
     * Called first when the clear link is tapped, before any entry is removed.
     */
    ClearRecentListener listener;

    public interface ClearRecentListener{
        void onClearRecent();
    }

    static class ViewHolder {
        @BindView(R.id.recent_trending_search_item_text)
        FLTextView itemTitle;

        public ViewHolder(View view) {
            ButterKnife.bind(this, view);
        }
    }

    static class RecentSearchViewHolder{
        @BindView(R.id.clear_recent_search)
        FLTextView clearRecentSearch;

        public RecentSearchViewHolder(View view){
            ButterKnife.bind(this, view);
        }
    }

    public RecentTrendingSearchAdapter(Context context, List<SuggestedSearchItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public final int getViewTypeCount() {
        // Must cover every value getItemViewType returns: 0, 1 and 2.
        return 3;
    }

    @Override
    public final int getItemViewType(int position) {
        // Example: a header whose text equals the recent_searches string gives 0, a header reading
        // the trending title gives 1, and any non-header suggestion gives 2.
        SuggestedSearchItem item = items.get(position);
        if (!item.isHeaderTitle) {
            return 2;
        } else {
            return item.itemText.equals(context.getResources().getString(R.string.recent_searches)) ? 0 : 1;
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Positions double as ids, so ids shift after the clear action removes entries.
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) == 0) {
            RecentSearchViewHolder recentSearchViewHolder;
            // A recycled type-0 view was tagged with its RecentSearchViewHolder when first
            // inflated, so this cast holds.
            if (convertView != null) {
                recentSearchViewHolder = (RecentSearchViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.recent_search_header, parent, false);
                recentSearchViewHolder = new RecentSearchViewHolder(convertView);
                convertView.setTag(recentSearchViewHolder);
            }
            // Set on every bind; setOnClickListener replaces the listener left on a recycled view.
            recentSearchViewHolder.clearRecentSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    listener.onClearRecent();
                    // Example: [recent header, "a", "b", trending header, "x"] becomes [trending
                    // header, "x"]. With no trending header, the whole list is emptied and the
                    // isEmpty check ends the loop.
                    while (!items.isEmpty() && !(items.get(0).isHeaderTitle && items.get(0).itemText.equals(context.getResources().getString(R.string.trending_searches)))) {
                        //remove upto trending searches header
                        items.remove(0);
                    }
                    // Redraws the rows from the entries left after removal.
                    notifyDataSetChanged();
                    FlipboardManager.getInstance().getPreferences().edit().putString("recent_search_suggestions", "").apply();
                }
            });
        } else if (getItemViewType(position) == 1) {
            //trending topic header
            if (convertView == null) {
                // The trending header layout has no bound fields, so a recycled view is returned
                // as is.
                convertView = LayoutInflater.from(context).inflate(R.layout.trending_search_header, parent, false);
            }
        } else {
            ViewHolder viewHolder;
            if (convertView != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = LayoutInflater.from(context).inflate(R.layout.recent_trending_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            // Recycled rows get their text reset here, so an old row never shows a stale title.
            viewHolder.itemTitle.setText(items.get(position).itemText);
        }

        return convertView;
    }
}
