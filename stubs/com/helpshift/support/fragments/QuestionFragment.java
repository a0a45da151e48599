// Stand-in for the help-centre SDK's question screen (the SDK is not served by any registry),
// written from FaqFlowFragment and FaqPresenter: one FAQ's title and answer.
package com.helpshift.support.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.helpshift.R;
import com.helpshift.support.controllers.FaqPresenter;
import com.helpshift.support.util.FragmentUtils;

import org.json.JSONObject;

public final class QuestionFragment extends ToolbarFragment {
    /** 1 when the question is shown alone (single question mode), 0 when opened from a list. */
    private int mode;

    public static QuestionFragment newInstance(Bundle args, int mode) {
        QuestionFragment fragment = new QuestionFragment();
        fragment.setArguments(args);
        fragment.mode = mode;
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__question_fragment, container, false);
    }

    @Override
    public final void onResume() {
        super.onResume();
        FragmentUtils.getTopContentFragment(getFragmentManager()).presenter.loadSections(new Runnable() {
            @Override
            public void run() {
                JSONObject faq = FaqPresenter.question(getArguments().getString("questionPublishId"));
                View view = getView();
                if (faq == null || view == null) {
                    return;
                }
                ((TextView) view.findViewById(R.id.hs__question_title)).setText(faq.optString("title"));
                ((TextView) view.findViewById(R.id.hs__question_body)).setText(Html.fromHtml(faq.optString("body")));
            }
        });
    }
}
