// Stand-in for the help-centre SDK's FAQ list screen (the SDK is not served by any registry),
// written from FaqFlowFragment and FaqPresenter: the FAQ sections, or the questions matching the
// search text; a tap opens the section or the question.
package com.helpshift.support.faqs;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.ListItem;
import com.helpshift.support.adapters.SimpleListAdapter;
import com.helpshift.support.controllers.FaqPresenter;
import com.helpshift.support.fragments.ToolbarFragment;
import com.helpshift.support.util.FragmentUtils;

import java.util.List;

public final class QuestionListFragment extends ToolbarFragment {
    private RecyclerView list;
    private TextView empty;
    private String query;

    public static QuestionListFragment newInstance(Bundle args) {
        QuestionListFragment fragment = new QuestionListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__faq_list_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        list = (RecyclerView) view.findViewById(R.id.hs__faq_list);
        list.setLayoutManager(new LinearLayoutManager(view.getContext()));
        empty = (TextView) view.findViewById(R.id.hs__faq_list_empty);
        query = getArguments() == null ? null : getArguments().getString("searchQuery");
    }

    @Override
    public final void onResume() {
        super.onResume();
        presenter().loadSections(new Runnable() {
            @Override
            public void run() {
                showQuery(query);
            }
        });
    }

    private FaqPresenter presenter() {
        return FragmentUtils.getTopContentFragment(getFragmentManager()).presenter;
    }

    /** Shows the questions matching the text, or the sections when there is none. */
    public final void showQuery(String text) {
        query = text;
        if (list == null) {
            return;
        }
        final boolean searching = !TextUtils.isEmpty(text);
        final FaqPresenter presenter = presenter();
        List<ListItem> items = searching ? presenter.searchItems(text) : presenter.sectionItems();
        empty.setVisibility(searching && items.isEmpty() ? View.VISIBLE : View.GONE);
        list.setAdapter(new SimpleListAdapter(items, new View.OnClickListener() {
            @Override
            public void onClick(View row) {
                if (searching) {
                    presenter.openQuestion((String) row.getTag());
                } else {
                    presenter.openSection((String) row.getTag());
                }
            }
        }));
    }
}
