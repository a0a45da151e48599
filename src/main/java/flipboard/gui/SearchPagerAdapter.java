/*
 * Supplies the five search tabs of a ViewPager, each page a ListView of results backed by its own
 * MentionAdapter. Tab adapters are created on first request and kept for the life of this pager
 * adapter, so a tab's results survive when its page is destroyed. Destroyed page views go back to
 * an object pool and are reused later with their cached holder. Feed types map to tab positions,
 * so callers can route results into the matching adapter.
 */
package flipboard.gui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.model.SearchResultItem;
import flipboard.toolbox.ObjectPool;

public final class SearchPagerAdapter extends PagerAdapter {
    /**
     * Becomes each new page's item click listener when the page is inflated; set it before the
     * first page is created, since reused pages keep the listener they were built with.
     */
    FLSearchView searchView;

    static final class ResultListHolder {
        ListView resultList;
        FLTextView emptyText;
    }

    /**
     * One MentionAdapter per tab position, created on first request by getTabAdapter.
     */
    private SparseArray<MentionAdapter> adapters = new SparseArray<>(5);
    /**
     * local reference to context passed in
     */
    private Context context;

    /**
     * a pool of recycled page views
     */
    private ObjectPool<Class> viewPool;

    public SearchPagerAdapter(Context context) {
        this.context = context;
        viewPool = new ObjectPool<>(1, 5);
    }

    @Override
    public int getCount() {
        // Fixed at five tabs, matching positions 0 to 4 in getPageTitle.
        return 5;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A pooled page is reused with the holder stored as its tag; a null result means a fresh
        // page is inflated.
        View contentView = viewPool.obtain(View.class, View.class);

        ResultListHolder holder;

        if (contentView == null) {
            contentView = LayoutInflater.from(context).inflate(R.layout.search_result_list_view, container, false);
            holder = new ResultListHolder();
            holder.resultList = (ListView) contentView.findViewById(R.id.search_result_list_view);
            holder.emptyText = (FLTextView) contentView.findViewById(R.id.empty_text);
            holder.resultList.setOnItemClickListener(searchView);
            if (holder.emptyText != null) {
                holder.resultList.setEmptyView(holder.emptyText);
            }
            contentView.setTag(holder);
        } else {
            holder = (ResultListHolder) contentView.getTag();
        }

        MentionAdapter tabAdapter = getTabAdapter(position);
        // Setting the adapter on every instantiation lets a pooled view show whichever tab it now
        // serves.
        holder.resultList.setAdapter(tabAdapter);
        container.addView(contentView);
        return contentView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page view returns to the pool while its tab adapter stays in adapters, keeping that
        // tab's results.
        viewPool.release(View.class, object);
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return context.getResources().getString(R.string.search_top_tab).toUpperCase();
            case 1:
                return context.getResources().getString(R.string.search_topics_tab).toUpperCase();
            case 2:
                return context.getResources().getString(R.string.search_magazines_tab).toUpperCase();
            case 3:
                return context.getResources().getString(R.string.search_people_tab).toUpperCase();
            case 4:
                return context.getResources().getString(R.string.search_social_tab).toUpperCase();
            default:
                return null;
        }
    }

    public MentionAdapter getTabAdapter(int position) {
        MentionAdapter tabAdapter = adapters.get(position);
        if (tabAdapter == null) {
            tabAdapter = new MentionAdapter(context);
            adapters.put(position, tabAdapter);
        }
        return tabAdapter;
    }

    public int tabForFeedType(String feedType) {
        // Substring checks run in order, so a feed type containing the topic constant maps to tab
        // 1 before magazine or profile are tried; "social" must match exactly. Otherwise the feed
        // type is taken as a More item's remoteid and maps to tab 0 when that tab holds one at a
        // position above 0; -1 means no tab.
        if (feedType.contains(SearchResultItem.FEED_TYPE_TOPIC)) {
            return 1;
        } else if (feedType.contains(SearchResultItem.FEED_TYPE_MAGAZINE)) {
            return 2;
        } else if (feedType.contains(SearchResultItem.FEED_TYPE_PROFILE)) {
            return 3;
        } else if (feedType.equals("social")) {
            return 4;
        } else if (getTabAdapter(0).indexOfMoreItem(feedType) > 0) {
            return 0;
        } else {
            return -1;
        }
    }

    public int getItemCountForTab(int tab) {
        // Creates an empty adapter for a tab not yet shown, so the count is 0 for such a tab.
        return getTabAdapter(tab).getCount();
    }

    public void clearTabAdapters() {
        // Iterates only the adapters already created; each clear empties its list and redraws it.
        for (int i = 0; i < adapters.size(); i++) {
            if (adapters.valueAt(i) != null) {
                adapters.valueAt(i).clear();
            }
        }
    }
}
