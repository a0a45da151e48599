/*
 * Renders search results in a RecyclerView as a header row, one row per SearchResult, and a
 * send-anyway footer row. Adapter position 0 is the header, positions 1 to items.size() map to
 * items.get(position - 1), and the last position is the footer. getItemViewType and getItemId both
 * work out the row kind from that layout, using isFooterPosition for the footer.
 * onCreateViewHolder inflates a view for each type. onBindViewHolder fills item rows with the
 * title, giving a background highlight to each search term of three or more characters, and shows
 * or hides the footer according to ContactUsFilter.
 */
package com.helpshift.support.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.ContactUsFilter;
import com.helpshift.support.SearchResult;
import com.helpshift.support.util.StringNormalizer;
import com.helpshift.util.ThemeUtils;

import java.util.ArrayList;
import java.util.List;

public final class HeaderedSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Holds the same list reference passed to the constructor, so the row count and binding follow
     * whatever the list contains when RecyclerView asks.
     */
    public List<SearchResult> items;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener sendAnywayClickListener;

    /**
     * HeaderedSearchAdapter
     *
     * @param adapterItems   The List of strings (and their publish ids) to return as search results
     * @param itemClickListener The OnClickListener for the search result items
     * @param sendAnywayClickListener The OnClickListener for the send anyway button
     */
    public HeaderedSearchAdapter(final List<SearchResult> adapterItems,
                                 final View.OnClickListener itemClickListener,
                                 final View.OnClickListener sendAnywayClickListener) {
        // prepare the items for the recyclerView
        super();
        items = adapterItems;
        this.itemClickListener = itemClickListener;
        this.sendAnywayClickListener = sendAnywayClickListener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 1:
                // header
                TextView headerView = (TextView) LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.hs__search_result_header, parent, false);
                holder = new HeaderHolder(headerView);
                break;
            case 2:
                // footer
                LinearLayout footerView = (LinearLayout) LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.hs__search_result_footer, parent, false);
                holder = new SendAnywayHolder(footerView);
                break;
            default:
                // view holder for item
                TextView itemView = (TextView) LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.hs_simple_recycler_view_item, parent, false);
                holder = new HeaderedItemHolder(itemView);
                break;
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header holders match neither branch, so nothing is bound for them.
        if (holder instanceof SendAnywayHolder) {
            SendAnywayHolder viewHolder = (SendAnywayHolder) holder;
            // A hidden footer is set to GONE rather than removed, so item positions and the count
            // stay the same either way.
            if (ContactUsFilter.shouldShow(ContactUsFilter.Location.SEARCH_FOOTER)) {
                viewHolder.layout.setVisibility(View.VISIBLE);
                viewHolder.sendAnywayButton.setOnClickListener(sendAnywayClickListener);
            } else {
                viewHolder.layout.setVisibility(View.GONE);
            }
        } else if (holder instanceof HeaderedItemHolder) {
            HeaderedItemHolder viewHolder = (HeaderedItemHolder)holder;
            // Position 0 is the header, so item rows are offset by one; for example, position 1
            // binds items.get(0).
            SearchResult item = items.get(position - 1);
            List<String> termsToHighlight = item.searchTerms;
            String itemTitle = item.title;
            // Without search terms the title is shown as plain text and no span work is done.
            if (termsToHighlight != null && termsToHighlight.size() > 0) {
                int bgColor = ThemeUtils.getColor(viewHolder.textView.getContext(), R.attr.hs__searchHighlightColor);
                Spannable spannableItem = new SpannableString(itemTitle);

            /*
            In case there are no special/diacritic characters in the title, avoid ALL the heavyweight String and Index
            comparison operations. Provide quicker results by doing basic string comparison.
             */
                if (itemTitle.equals(StringNormalizer.normalize(itemTitle))) {
                    // In this branch normalizing changes no character of the title, so indexes in
                    // the lower-cased copy line up one to one with the original title and can be
                    // used for spans directly.
                    String normalizedTitle = itemTitle.toLowerCase();
                    // For each matchedTerm, highlight the term in the title
                    for (String matchedTerm : termsToHighlight) {
                        // Terms shorter than three characters are never highlighted.
                        if (matchedTerm.length() >= 3) {
                            int index = TextUtils.indexOf(normalizedTitle, matchedTerm, 0);
                            // Each search resumes at the end of the previous match, so matches of
                            // one term never overlap; for the term "abc" in "abcabc", spans cover
                            // 0 to 3 and 3 to 6.
                            while (index >= 0) {
                                spannableItem.setSpan(new BackgroundColorSpan(bgColor), index, index + matchedTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                index = TextUtils.indexOf(normalizedTitle, matchedTerm, index + matchedTerm.length());
                            }
                        }
                    }

                } else {
                    // Normalizing changes the indexes/match lengths, so map each normalized index back to the original one
                    String normalizedTitle = "";
                    // indexPositionMap.get(k) is the index in itemTitle of the character that
                    // produced character k of normalizedTitle. A character that normalizes to two
                    // characters adds two entries with the same index, and one that normalizes to
                    // nothing adds none.
                    ArrayList<Integer> indexPositionMap = new ArrayList<>();
                    for (int i = 0; i < itemTitle.length(); i++) {
                        char ch = itemTitle.charAt(i);
                        String normalizedChar = StringNormalizer.normalize(String.valueOf(ch));
                        for (int j = 0; j < normalizedChar.length(); j++) {
                            char nCh = normalizedChar.charAt(j);
                            normalizedTitle += nCh;
                            indexPositionMap.add(i);
                        }
                    }

                    // Lower-casing happens after the map is built, so the map indexes stay aligned
                    // only while toLowerCase keeps the length of normalizedTitle.
                    normalizedTitle = normalizedTitle.toLowerCase();

                    // For each matchedTerm, highlight the term in the title
                    for (String matchedTerm : termsToHighlight) {
                        // lower-case the matchedTerm as well
                        String matchedTermNormalized = matchedTerm.toLowerCase();

                        if (matchedTermNormalized.length() >= 3) {
                            int index = TextUtils.indexOf(normalizedTitle, matchedTermNormalized, 0);
                            while (index >= 0) {
                                // The span runs from the original index of the match's first
                                // character to one past the original index of its last character.
                                // For example, with map [0,1,1,2,3], a three-character match at
                                // normalized index 2 spans original indexes 1 to 4.
                                spannableItem.setSpan(new BackgroundColorSpan(bgColor), indexPositionMap.get(index), indexPositionMap.get(index + matchedTermNormalized.length() - 1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                index = TextUtils.indexOf(normalizedTitle, matchedTermNormalized, index + matchedTermNormalized.length());
                            }
                        }
                    }
                }

                viewHolder.textView.setText(spannableItem);
            } else {
                viewHolder.textView.setText(itemTitle);
            }

            // Every item row gets the same listener; the publishId tag set next is what identifies
            // the row to a handler that reads the view's tag.
            viewHolder.textView.setOnClickListener(itemClickListener);
            viewHolder.textView.setTag(item.publishId);
        }
    }

    @Override
    public final int getItemViewType(int position) {
        // Header is always in the first position
        if (position == 0) {
            return 1;
        } else if (isFooterPosition(position)) {
            return 2;
        } else {
            return 3;
        }

    }

    @Override
    public final long getItemId(int position) {
        if (position == 0) {
            return 1;
        } else if (isFooterPosition(position)) {
            return 2;
        } else {
            return Long.valueOf(items.get(position - 1).publishId);
        }
    }

    @Override
    public final int getItemCount() {
        // For example, three results give five rows: the header at 0, items at 1 to 3 and the
        // footer at 4.
        return items.size() + 2; // +1 for header and +1 for footer
    }

    private boolean isFooterPosition(int position) {
        // An empty list gives a count of 2, so position 1 is the footer and no item rows are
        // bound.
        return position == (getItemCount() - 1);
    }

    /**
     * Recycler ViewHolder for the header of the SearchResults
     */
    protected static final class HeaderHolder extends RecyclerView.ViewHolder {
        public HeaderHolder(TextView view) {
            super(view);
        }
    }

    /**
     * Recycler ViewHolder for the footer of the SearchResults
     */
    protected static final class SendAnywayHolder extends RecyclerView.ViewHolder {
        /**
         * Root view of the footer, switched between VISIBLE and GONE in onBindViewHolder.
         */
        private LinearLayout layout;
        private Button sendAnywayButton;

        public SendAnywayHolder(LinearLayout view) {
            super(view);
            layout = view;
            // Looked up once here so that each bind reuses the button instead of searching the
            // view tree again.
            sendAnywayButton = (Button) view.findViewById(R.id.send_anyway_button);
        }
    }

    protected static final class HeaderedItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public HeaderedItemHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
