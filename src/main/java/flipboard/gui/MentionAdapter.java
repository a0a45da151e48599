/*
 * Feeds a ListView of search results that mix headers, topic tags, magazines, sources and
 * profiles, third-party results, see-all and collapsed-group links, loading rows and
 * auto-suggestions. getItemViewType maps each item's feed type to one of eleven view ids. getView
 * then inflates or recycles the matching layout and caches its child views in a per-type holder
 * kept as the row's tag. Binding writes empty text or hides views for missing data, because a
 * recycled row still shows its previous item until rewritten. The public mutators run a UI-thread
 * check before changing the list and then notify the list to redraw.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.model.SearchResultItem;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.Formatter;
import flipboard.toolbox.ScreenUtil;
import flipboard.util.FlipLog;
import flipboard.util.FlipboardUtils;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows search results in a list.
 */
public final class MentionAdapter extends BaseAdapter implements Filterable {
    /**
     * View type ids run from 0 through 10 and getViewTypeCount returns 11, so a new id must stay
     * below that count, since the ListView indexes its recycled views by these ids.
     */
    private static final int ITEM_TOPIC = 0;
    private static final int ITEM_TOPICS = 1;
    private static final int ITEM_MAGAZINE = 2;
    private static final int ITEM_SOURCE_PROFILE = 3;
    private static final int ITEM_MORE = 4;
    private static final int ITEM_HEADER_SUB = 5;
    private static final int ITEM_HEADER_TOP = 6;
    private static final int ITEM_3RD_PARTY_RESULT = 7;
    private static final int ITEM_COLLAPSED = 8;
    private static final int ITEM_LOADING = 9;
    private static final int ITEM_AUTO_SUGGEST = 10;

    /**
     * Applied to every multi-topic row each time it is bound; rows already bound keep the earlier
     * listener until they are bound again.
     */
    View.OnClickListener topicClickListener;
    /**
     * Passed to each TopicTagFlowLayout row on every bind, together with the click listener.
     */
    int topicLineNumber;

    /**
     * Holders cache the child views of an inflated row and travel with the row as its tag, so a
     * recycled convertView skips the findViewById lookups.
     */
    static final class AutoSuggestViewHolder {
        FLTextView text;
        ImageView icon;
    }

    static final class SearchResultViewHolder {
        FLTextView2 topText;
        FLTextView2 topTextSuffix;
        FLTextView2 bottomText;
        FLMediaView verifiedIcon;
        FLMediaView icon;
    }

    static final class HeaderViewHolder {
        FLTextView2 title;
        FLMediaView icon;
    }

    static final class MagazineViewHolder {
        FLMediaView image;
        FLStaticTextView title;
        FLStaticTextView author;
        FLTextView description;
        FLStaticTextView metrics;
    }

    static final class SeeAllViewHolder {
        FLStaticTextView text;
    }

    static final class SourceProfileViewHolder {
        ImageView icon;
        UsernameTextView title;
        FLStaticTextView subtitle;
    }

    static final class TopicViewHolder {
        TopicTagView topicTag;
    }

    /**
     * Backing list in display order; only changes made through the mutators below trigger
     * notifyDataSetChanged.
     */
    final List<SearchResultItem> items = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    /**
     * Keeps the context for string, color and dimension lookups and takes the inflater from the
     * layout inflater service.
     */
    public MentionAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean isEnabled(int position) {
        // Loading rows and both header kinds cannot be clicked; every other type stays enabled,
        // including ITEM_VIEW_TYPE_IGNORE for unmatched feed types.
        int itemViewType = getItemViewType(position);
        return itemViewType != ITEM_LOADING && itemViewType != ITEM_HEADER_TOP && itemViewType != ITEM_HEADER_SUB;
    }

    @Override
    public int getViewTypeCount() {
        // number based on the distinct view types we've created as constants
        return 11;
    }

    @Override
    public int getItemViewType(int position) {
        // ITEM_VIEW_TYPE_IGNORE stays the result for positions outside the list and for feed types
        // no branch below matches; the ListView does not recycle rows of that type.
        int viewType = AdapterView.ITEM_VIEW_TYPE_IGNORE;

        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);

            // Feed types compare case-insensitively; a topic item with a non-empty topicList
            // becomes a single multi-topic row, otherwise a single topic tag.
            if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_TOPIC)) {
                if (item.topicList != null && item.topicList.size() > 0) {
                    viewType = ITEM_TOPICS;
                } else {
                    viewType = ITEM_TOPIC;
                }
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_MAGAZINE)) {
                viewType = ITEM_MAGAZINE;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_SOURCE) ||
                    item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_PROFILE)) {
                viewType = ITEM_SOURCE_PROFILE;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_MORE)) {
                viewType = ITEM_MORE;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_HEADER_SUB)) {
                viewType = ITEM_HEADER_SUB;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_HEADER_TOP)) {
                viewType = ITEM_HEADER_TOP;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_3RD_PARTY_RESULT)) {
                viewType = ITEM_3RD_PARTY_RESULT;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_COLLAPSED)) {
                viewType = ITEM_COLLAPSED;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_LOADING)) {
                viewType = ITEM_LOADING;
            } else if (item.feedType.equalsIgnoreCase(SearchResultItem.FEED_TYPE_AUTO_SUGGEST)) {
                viewType = ITEM_AUTO_SUGGEST;
            }
        }

        return viewType;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an item's id changes whenever items are inserted or removed
        // before it.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions outside the list skip binding and return convertView as it was passed in.
        if (position < items.size() && !items.isEmpty()) {
            SearchResultItem item = items.get(position);

            // The ListView hands back a convertView only of the same view type, so the holder read
            // from its tag matches the layout of the case that uses it.
            switch (getItemViewType(position)) {
                // Only ITEM_VIEW_TYPE_IGNORE reaches default, so any unmatched feed type is drawn
                // with the source/profile layout.
                case ITEM_SOURCE_PROFILE:
                default: {
                    SourceProfileViewHolder vh;

                    if (convertView != null) {
                        vh = (SourceProfileViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.source_profile_search_result, null);
                        vh = new SourceProfileViewHolder();

                        vh.icon = (ImageView) convertView.findViewById(R.id.result_icon);
                        vh.title = (UsernameTextView) convertView.findViewById(R.id.title_text);
                        vh.subtitle = (FLStaticTextView) convertView.findViewById(R.id.sub_title_text);

                        convertView.setTag(vh);
                    }

                    // Without an image URL the placeholder drawable is set directly, so a recycled
                    // row does not keep the previous item's avatar.
                    if (item.imageURL != null) {
                        ImageManager.createBuilder(inflater.getContext()).circle().placeholder(R.drawable.icon_profile_down).load(item.imageURL).loadInto(vh.icon);
                    } else {
                        vh.icon.setImageResource(R.drawable.icon_profile_down);
                    }

                    vh.title.setText(item.title);
                    vh.title.setVerifiedType(item.verifiedType);
                    // A null description becomes empty text so a recycled row does not show the
                    // previous item's subtitle.
                    vh.subtitle.setText(item.description != null ? item.description : "");
                    break;
                }
                case ITEM_MORE: {
                    SeeAllViewHolder vh;

                    if (convertView != null) {
                        vh = (SeeAllViewHolder) convertView.getTag();
                    } else {
                        convertView = View.inflate(context, R.layout.search_see_all, null);
                        vh = new SeeAllViewHolder();

                        vh.text = (FLStaticTextView) convertView.findViewById(R.id.see_all_text);

                        convertView.setTag(vh);
                    }

                    // The see-all string takes the item title as its format argument.
                    String text = context.getString(R.string.see_all_search_results);
                    vh.text.setText(String.format(text, item.title));
                    break;
                }
                case ITEM_COLLAPSED: {
                    SeeAllViewHolder vh;

                    if (convertView != null) {
                        vh = (SeeAllViewHolder) convertView.getTag();
                    } else {
                        convertView = View.inflate(context, R.layout.search_see_all, null);
                        vh = new SeeAllViewHolder();

                        vh.text = (FLStaticTextView) convertView.findViewById(R.id.see_all_text);

                        convertView.setTag(vh);
                    }

                    // Collapsed rows must be FLSearchView.CollapsedGroup instances or this cast
                    // throws; the count shown is the size of its pending items, e.g. three pending
                    // items fill the format with 3.
                    FLSearchView.CollapsedGroup collapsedGroup = (FLSearchView.CollapsedGroup) item;
                    String text = context.getString(R.string.show_n_more_results_format);
                    vh.text.setText(Formatter.format(text, collapsedGroup.pendingItems.size()));
                    break;
                }
                case ITEM_MAGAZINE: {
                    MagazineViewHolder vh;

                    if (convertView != null) {
                        vh = (MagazineViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.magazine_search_result, null);
                        vh = new MagazineViewHolder();

                        vh.image = (FLMediaView) convertView.findViewById(R.id.magazine_image);
                        vh.title = (FLStaticTextView) convertView.findViewById(R.id.title_text);
                        vh.author = (FLStaticTextView) convertView.findViewById(R.id.author_name);
                        vh.description = (FLTextView) convertView.findViewById(R.id.desc_text);
                        vh.metrics = (FLStaticTextView) convertView.findViewById(R.id.magazine_metrics);

                        convertView.setTag(vh);
                    }

                    // The light gray box shows while the magazine cover loads.
                    ImageManager.createBuilder(inflater.getContext()).placeholder(R.drawable.light_gray_box).load(item.imageURL).loadIntoMediaView(vh.image);

                    vh.title.setText(item.title);

                    // Each text field is rewritten, empty when its value is absent, so a recycled
                    // magazine row carries nothing over; the author goes through the byline format
                    // string.
                    vh.description.setText(item.description != null ? item.description : "");
                    vh.author.setText(item.magazineAuthor != null ?
                            String.format(context.getString(R.string.toc_magazine_byline), item.magazineAuthor) : "");
                    vh.metrics.setText(item.metricsDisplay != null ? item.metricsDisplay : "");
                    break;
                }
                case ITEM_HEADER_TOP: {
                    HeaderViewHolder vh;

                    if (convertView != null) {
                        vh = (HeaderViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.content_drawer_row_search_header, null);
                        vh = new HeaderViewHolder();

                        vh.title = (FLTextView2) convertView.findViewById(R.id.title);
                        vh.icon = (FLMediaView) convertView.findViewById(R.id.icon);

                        convertView.setTag(vh);
                    }

                    // toUpperCase without a locale uses the device's default locale.
                    vh.title.setText(item.title.toUpperCase());

                    // get any icon specified for this service
                    ConfigService service = FlipboardManager.getInstance().getConfigService(item.service);
                    // The icon is hidden when the service is unknown or has no icon, so a recycled
                    // header does not keep another service's icon.
                    if (service != null && service.getIcon() != null) {
                        ImageManager.createBuilder(inflater.getContext()).load(service.getIcon()).loadIntoMediaView(vh.icon);
                        vh.icon.setVisibility(View.VISIBLE);
                    } else {
                        vh.icon.setVisibility(View.GONE);
                    }

                    // A banner color paints the row background and turns the title white;
                    // Color.parseColor throws IllegalArgumentException for text it cannot read,
                    // such as "#12", and the row then falls back to the default header style.
                    if (item.bannerColor != null) {
                        try {
                            // Trimming lets a value with surrounding spaces, such as " #336699 ",
                            // still parse.
                            convertView.setBackgroundColor(Color.parseColor(item.bannerColor.trim()));
                            vh.title.setTextColor(ContextCompat.getColor(context, R.color.white));
                        } catch (IllegalArgumentException e) {
                            FlipLog.MAIN.warn("search result banner color can't be parsed: %s", item.bannerColor);
                            // ok to continue by default header style
                            e.printStackTrace();
                            applyHeaderStyle(convertView, vh);
                        }
                    } else {
                        // Reapplying the default style also clears a banner background and white
                        // title left on a recycled header.
                        applyHeaderStyle(convertView, vh);
                    }

                    break;
                }
                case ITEM_AUTO_SUGGEST: {
                    AutoSuggestViewHolder vh;

                    if (convertView != null) {
                        vh = (AutoSuggestViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.search_auto_suggest, null);
                        vh = new AutoSuggestViewHolder();

                        vh.text = (FLTextView) convertView.findViewById(R.id.search_auto_suggest_text);
                        vh.icon = (ImageView) convertView.findViewById(R.id.search_auto_suggest_icon);
                        // The tint does not vary per item, so it is set once when the row is
                        // inflated.
                        vh.icon.setColorFilter(ContextCompat.getColor(context, R.color.auto_suggest_search_icon));

                        convertView.setTag(vh);
                    }

                    vh.text.setText(item.title);
                    break;
                }
                case ITEM_LOADING: {
                    // Loading rows have no data to bind; an existing view is reused as is.
                    if (convertView == null) {
                        convertView = View.inflate(context, R.layout.content_drawer_row_loading, null);
                    }

                    break;
                }
                case ITEM_HEADER_SUB: {
                    HeaderViewHolder vh;

                    if (convertView != null) {
                        vh = (HeaderViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.content_drawer_row_header, null);
                        vh = new HeaderViewHolder();

                        vh.title = (FLTextView2) convertView.findViewById(R.id.title);
                        // The smaller text size is set once at inflation, and recycled sub-headers
                        // keep it.
                        vh.title.setTextSizeDp(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.row_header_text_smaller));

                        convertView.setTag(vh);
                    }

                    // A null title leaves the current text untouched.
                    if (item.title != null) {
                        vh.title.setText(item.title.toUpperCase());
                    }
                    break;
                }
                case ITEM_3RD_PARTY_RESULT: {
                    SearchResultViewHolder vh;

                    if (convertView != null) {
                        vh = (SearchResultViewHolder) convertView.getTag();
                        // Clears the image from a recycled icon before a new one is loaded or
                        // resolved below; if a drawable name does not resolve, the icon stays
                        // cleared.
                        vh.icon.reset();
                    } else {
                        convertView = inflater.inflate(R.layout.content_drawer_row_search_result, null);
                        vh = new SearchResultViewHolder();
                        convertView.setTag(vh);
                        vh.topText = (FLTextView2) convertView.findViewById(R.id.toptext);
                        vh.topTextSuffix = (FLTextView2) convertView.findViewById(R.id.toptext_suffix);
                        vh.bottomText = (FLTextView2) convertView.findViewById(R.id.bottomtext);
                        vh.verifiedIcon = (FLMediaView) convertView.findViewById(R.id.verified_image);
                        vh.icon = (FLMediaView) convertView.findViewById(R.id.listview_icon);
                    }
                    FLTextView2 topText = vh.topText;
                    FLTextView2 bottomText = vh.bottomText;
                    FLMediaView icon = vh.icon;

                    // Each text view in the holder is optional; a null field is skipped.
                    if (topText != null) {
                        topText.setText(item.title);
                    }

                    if (bottomText != null) {
                        // A null or empty description hides the bottom line; otherwise it is shown
                        // and filled.
                        if (item.description == null || item.description.equals("")) {
                            FlipboardUtils.setViewFlag(bottomText, View.GONE);
                        } else {
                            FlipboardUtils.setViewFlag(bottomText, View.VISIBLE);
                            bottomText.setText(item.description);
                        }
                    }

                    if (item.imageURL != null) {
                        ScreenUtil.setVisibility(icon, View.VISIBLE);
                        // A URL naming a bundled drawable is resolved by the part after the last
                        // dot, e.g. "R.drawable.icon_x" looks up a drawable named "icon_x" in the
                        // app package.
                        if (item.imageURL.startsWith("R.drawable")) {
                            int resId = context.getResources().getIdentifier(item.imageURL.substring(item.imageURL.lastIndexOf('.') + 1), "drawable",
                                    FlipboardManager.getInstance().getApp().getPackageName());
                            // getIdentifier returns 0 when no drawable has that name; then no
                            // bitmap is set.
                            if (resId != 0) {
                                icon.setBitmap(resId);
                            }
                        } else {
                            ImageManager.createBuilder(inflater.getContext()).load(item.imageURL).loadIntoMediaView(icon);
                        }
                        // Favicons get the small icon size and other images the row icon size;
                        // width and height use the same dimension, so the icon stays square.
                        ViewGroup.LayoutParams params = icon.getLayoutParams();
                        if (item.isFavicon) {
                            params.width = context.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                            params.height = context.getResources().getDimensionPixelSize(R.dimen.small_icon_size);
                        } else {
                            params.width = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                            params.height = context.getResources().getDimensionPixelSize(R.dimen.row_icon_size);
                        }
                    } else {
                        ScreenUtil.setVisibility(icon, View.GONE);
                    }

                    FLTextView2 topTextSuffix = vh.topTextSuffix;

                    if (topTextSuffix != null) {
                        String titleSuffix = item.titleSuffix;
                        if (titleSuffix != null) {
                            topTextSuffix.setText(titleSuffix);
                        } else {
                            // Cleared explicitly so a recycled row drops the previous item's
                            // suffix.
                            topTextSuffix.setText(null);
                        }
                    }
                    break;
                }
                case ITEM_TOPIC: {
                    TopicViewHolder vh;

                    if (convertView != null) {
                        vh = (TopicViewHolder) convertView.getTag();
                    } else {
                        convertView = inflater.inflate(R.layout.topic_search_result, null);
                        vh = new TopicViewHolder();

                        vh.topicTag = (TopicTagView) convertView.findViewById(R.id.search_result_topic_tag);

                        convertView.setTag(vh);
                    }

                    vh.topicTag.setTopicText(item.title);
                    break;
                }
                case ITEM_TOPICS: {
                    // Multi-topic rows are TopicTagFlowLayout views built in code rather than
                    // inflated; a recycled one is reused and refilled with the listener, topics
                    // and line count on every bind.
                    TopicTagFlowLayout topicLayout = (convertView != null) ? (TopicTagFlowLayout) convertView : new TopicTagFlowLayout(context);
                    convertView = topicLayout;
                    topicLayout.setTopicClickListener(topicClickListener);
                    topicLayout.setItem(item.topicList);
                    topicLayout.setTopicLineNumber(topicLineNumber);
                    break;
                }
            }
        }

        return convertView;
    }

    /**
     * Default header look: gradient background and the drawer title color, which resets both
     * properties a banner color may have changed.
     */
    private void applyHeaderStyle(View convertView, HeaderViewHolder vh) {
            convertView.setBackgroundResource(R.drawable.content_guide_row_header_gradient);
            vh.title.setTextColor(ContextCompat.getColor(context, R.color.content_drawer_title));
    }

    @Override
    public Filter getFilter() {
        return null;
    }

    /**
     * Add item to list and trigger redraw.
     */
    public final void addItem(SearchResultItem item) {
        // Each mutator runs this check before touching the list, then notifies observers so the
        // attached ListView re-reads the count and rows.
        FlipboardUtils.checkUiThread("SearchListAdapter:add_item");

        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Add item to list at specified position and trigger redraw.
     */
    public final void addItemAt(int index, SearchResultItem item) {
        FlipboardUtils.checkUiThread("SearchListAdapter:add_index_item");

        // index must lie between 0 and the current size, as List.add(index, item) requires, or
        // IndexOutOfBoundsException is thrown before any redraw.
        items.add(index, item);
        notifyDataSetChanged();
    }

    /**
     * Add all items to list and trigger redraw.
     */
    public final void addAllItems(List<SearchResultItem> searchResultItems) {
        FlipboardUtils.checkUiThread("SearchListAdapter:addAll_items");

        // Items are appended in the order of the given list.
        items.addAll(searchResultItems);
        notifyDataSetChanged();
    }

    /**
     * Add all items to list at specified position and trigger redraw.
     */
    public final void addAllItemsAt(int index, List<SearchResultItem> searchResultItems) {
        FlipboardUtils.checkUiThread("SearchListAdapter:addAll_index_items");

        // Inserts the whole list starting at index, shifting later items back; the same range rule
        // as addItemAt applies.
        items.addAll(index, searchResultItems);
        notifyDataSetChanged();
    }

    /**
     * Find the index of a "More" item with a given remoteid.
     *
     * @return position of item, -1 if no item found.
     */
    public final int indexOfMoreItem(String itemId) {
        // Linear scan returning the first More item whose remoteid equals itemId; the feed type
        // compares exactly here, unlike the case-insensitive match in getItemViewType, and a null
        // itemId matches nothing.
        for (int i = 0; i < items.size(); i++) {
            SearchResultItem item = items.get(i);
            if (item.feedType != null && item.feedType.equals(SearchResultItem.FEED_TYPE_MORE) &&
                    item.remoteid != null && item.remoteid.equals(itemId)) {

                return i;
            }
        }
        return -1;
    }

    /**
     * Remove item from list and trigger redraw.
     */
    public final int removeItem(SearchResultItem item) {
        FlipboardUtils.checkUiThread("SearchListAdapter:remove_item");

        // indexOf uses equals, so the first equal item is removed; when none matches, nothing
        // changes, no redraw happens and -1 is returned.
        int index = items.indexOf(item);
        if (index >= 0) {
            items.remove(index);
            notifyDataSetChanged();
        }

        return index;
    }

    /**
     * Remove item from list at specified position and trigger redraw.
     */
    public final void removeItemAt(int index) {
        FlipboardUtils.checkUiThread("SearchListAdapter:remove_position");

        // remove(int) throws for an index outside the list, before the notify.
        items.remove(index);
        notifyDataSetChanged();
    }

    public final void clear() {
        FlipboardUtils.checkUiThread("SearchListAdapter:clear");

        // Empties the list and redraws, leaving the ListView with no rows.
        items.clear();
        notifyDataSetChanged();
    }
}
