// Stand-in for the help-centre SDK's section screen (the SDK is not served by any registry),
// written from FaqFlowFragment and FaqPresenter: the questions of one FAQ section; a tap opens one.
package com.helpshift.support.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.R;
import com.helpshift.support.adapters.SimpleListAdapter;
import com.helpshift.support.controllers.FaqPresenter;
import com.helpshift.support.util.FragmentUtils;

public final class SectionFragment extends ToolbarFragment {
    private RecyclerView list;

    public static SectionFragment newInstance(Bundle args) {
        SectionFragment fragment = new SectionFragment();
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
    }

    @Override
    public final void onResume() {
        super.onResume();
        final FaqPresenter presenter = FragmentUtils.getTopContentFragment(getFragmentManager()).presenter;
        presenter.loadSections(new Runnable() {
            @Override
            public void run() {
                list.setAdapter(new SimpleListAdapter(presenter.questionItems(getArguments().getString("sectionPublishId")),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View row) {
                                presenter.openQuestion((String) row.getTag());
                            }
                        }));
            }
        });
    }
}
