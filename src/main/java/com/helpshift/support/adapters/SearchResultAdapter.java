/*
 * Renders search results in a RecyclerView as one row per SearchResult followed by a single footer
 * row, with no header. Positions 0 to items.size() - 1 map straight to items. The last position is
 * the footer, found by isFooterPosition and reported as view type 0 and item id 0. bindItem binds
 * item rows, highlighting search terms of three or more characters in the title. Depending on
 * ContactUsFilter and on whether any results exist, the footer either offers to contact support,
 * with a hint naming the query when there are no results, or shows a no-FAQs message.
 */
package com.helpshift.support.adapters;

import android.content.Context;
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
import java.util.regex.Matcher;

public final class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used only to build the footer hint text when there are no results.
     */
    private final String query;
    public List<SearchResult> items;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener footerClickListener;
    /**
     * When true, the footer button text is replaced with the chat label; when false, the button
     * keeps the text from its layout.
     */
    private boolean showContactUs;

    /**
     * SearchResultAdapter
     * @param query The query the user entered to get these search results
     * @param adapterItems   The List of strings (and their publish ids) to return as search results
     * @param itemClickListener The OnClickListener for the search result items
     * @param footerClickListener The OnClickListener for the search footer
     * @param showContactUs Whether the footer button shows the chat label
     */
    public SearchResultAdapter(final String query,
                                      final List<SearchResult> adapterItems,
                                      final View.OnClickListener itemClickListener,
                                      final View.OnClickListener footerClickListener,
                                      final boolean showContactUs) {
        // prepare the items for the recyclerView
        super();
        this.query = query;
        items = adapterItems;
        this.itemClickListener = itemClickListener;
        this.footerClickListener = footerClickListener;
        this.showContactUs = showContactUs;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0:
                // footer
                LinearLayout view = (LinearLayout) LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.hs__search_list_footer, parent, false);
                holder = new FooterHolder(view);
                break;
            default:
                // view holder for item
                TextView itemView = (TextView) LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.hs_simple_recycler_view_item, parent, false);
                holder = new SearchItemHolder(itemView);
                break;
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer is found by position, not by holder type, so the cast below relies on
        // getItemViewType having created a FooterHolder for that same position.
        if (isFooterPosition(position)) {
            FooterHolder viewHolder = (FooterHolder) holder;
            Context context = viewHolder.reportIssueButton.getContext();
            String footer = context.getResources().getString(R.string.hs__search_footer);
            String noResults = context.getResources().getString(R.string.hs__no_search_results_message);

            if (ContactUsFilter.shouldShow(ContactUsFilter.Location.SEARCH_FOOTER)) {
                // A count of 1 means the footer is the only row, so there are no results.
                if (getItemCount() == 1) {
                    // set hint text
                    noResults = noResults.replaceFirst("query", Matcher.quoteReplacement(" \"" + query + "\""));
                    viewHolder.contactUsHintText.setText(noResults);
                } else {
                    viewHolder.contactUsHintText.setText(footer);
                }
                viewHolder.contactUsView.setVisibility(View.VISIBLE);
                viewHolder.noFaqsView.setVisibility(View.GONE);
                if (showContactUs) {
                    viewHolder.reportIssueButton.setText(R.string.hs__chat_btn);
                }
                // The listener is attached only while the contact-us section is visible.
                viewHolder.reportIssueButton.setOnClickListener(footerClickListener);
            } else {
                // Contact us is hidden, so the no-FAQs view is shown only when there are no search items.
                viewHolder.contactUsView.setVisibility(View.GONE);
                // Also true only when the list has no results.
                if (getItemCount() == 1) {
                    viewHolder.noFaqsView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.noFaqsView.setVisibility(View.GONE);
                }
            }
        } else {
            // The position indexes items directly, since this adapter has no header row.
            bindItem((SearchItemHolder) holder, position);
        }
    }

    /**
     * Sets the item's title on the row, with background spans over each search term found. When
     * StringNormalizer leaves the title unchanged, the lower-cased title is searched directly.
     * Otherwise, a per-character map translates matches in the normalized title back to the
     * original indexes.
     */
    private void bindItem(final SearchItemHolder holder, final int position) {
        SearchResult item = items.get(position);
        List<String> termsToHighlight = item.searchTerms;
        String itemTitle = item.title;
        // Without search terms the plain title is shown and no span work is done.
        if (termsToHighlight != null && termsToHighlight.size() > 0) {

            int bgColor = ThemeUtils.getColor(holder.textView.getContext(), R.attr.hs__searchHighlightColor);
            Spannable spannableItem = new SpannableString(itemTitle);

            /*
            In case there are no special/diacritic characters in the title, avoid ALL the heavyweight String and Index
            comparison operations. Provide quicker results by doing basic string comparison.
             */
            if (itemTitle.equals(StringNormalizer.normalize(itemTitle))) {
                String normalizedTitle = itemTitle.toLowerCase();
                // For each matchedTerm, highlight the term in the title
                for (String matchedTerm : termsToHighlight) {
                    // Terms shorter than three characters are never highlighted.
                    if (matchedTerm.length() >= 3) {
                        int index = TextUtils.indexOf(normalizedTitle, matchedTerm, 0);
                        // Each search resumes at the end of the previous match, so matches of one
                        // term never overlap.
                        while (index >= 0) {
                            spannableItem.setSpan(new BackgroundColorSpan(bgColor), index, index + matchedTerm.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            index = TextUtils.indexOf(normalizedTitle, matchedTerm, index + matchedTerm.length());
                        }
                    }
                }

            } else {
                // Normalizing changes the indexes/match lengths, so map each normalized index back to the original one
                String normalizedTitle = "";
                // indexPositionMap.get(k) holds the itemTitle index of the character that produced
                // character k of normalizedTitle. A character that expands to two characters adds
                // two entries with the same index.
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

                // Lower-casing happens after the map is built, so the map stays aligned only while
                // toLowerCase keeps the length the same.
                normalizedTitle = normalizedTitle.toLowerCase();

                // For each matchedTerm, highlight the term in the title
                for (String matchedTerm : termsToHighlight) {
                    // lower-case the matchedTerm as well
                    String matchedTermNormalized = matchedTerm.toLowerCase();

                    if (matchedTermNormalized.length() >= 3) {
                        int index = TextUtils.indexOf(normalizedTitle, matchedTermNormalized, 0);
                        while (index >= 0) {
                            // The end index is the original position of the match's last character
                            // plus one. For example, with map [0,1,1,2,3], a three-character match
                            // at normalized index 2 highlights original indexes 1 up to 4.
                            spannableItem.setSpan(new BackgroundColorSpan(bgColor), indexPositionMap.get(index), indexPositionMap.get(index + matchedTermNormalized.length() - 1) + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            index = TextUtils.indexOf(normalizedTitle, matchedTermNormalized, index + matchedTermNormalized.length());
                        }
                    }
                }
            }

            holder.textView.setText(spannableItem);
        } else {
            holder.textView.setText(itemTitle);
        }

        holder.textView.setOnClickListener(itemClickListener);
        // Every item row shares itemClickListener; the publishId tag is what identifies the row to
        // a handler that reads the view's tag.
        holder.textView.setTag(item.publishId);
    }

    @Override
    public final int getItemViewType(int position) {
        return isFooterPosition(position)
            ? 0
            : 1;
    }

    @Override
    public final long getItemId(int position) {
        // When stable ids are enabled, the footer uses id 0 and items use their publishId passed
        // through Long.valueOf.
        return isFooterPosition(position)
            ? 0
            : Long.valueOf(items.get(position).publishId);
    }

    @Override
    public final int getItemCount() {
        // For example, two results give three rows, with items at 0 and 1 and the footer at 2; an
        // empty list still gives one row, the footer.
        return items.size() + 1; // For footer
    }

    private boolean isFooterPosition(int position) {
        return position == (getItemCount() - 1);
    }

    /**
     * Recycler ViewHolder for the footer of the SearchResults
     */
    protected static final class FooterHolder extends RecyclerView.ViewHolder {
        private LinearLayout contactUsView;
        private TextView contactUsHintText;
        private Button reportIssueButton;
        private TextView noFaqsView;

        public FooterHolder(LinearLayout view) {
            super(view);
            // The four footer views are looked up once here and reused on every bind.
            contactUsView = (LinearLayout) view.findViewById(R.id.contact_us_view);
            contactUsHintText = (TextView) view.findViewById(R.id.contact_us_hint_text);
            reportIssueButton = (Button) view.findViewById(R.id.report_issue);
            noFaqsView = (TextView) view.findViewById(R.id.no_faqs_view);
        }
    }

    protected static final class SearchItemHolder extends RecyclerView.ViewHolder {
        private TextView textView;

        public SearchItemHolder(TextView view) {
            super(view);
            textView = view;
        }
    }
}
