/*
 * Hosts the FAQ screens. onAttach creates one FaqPresenter, or gives an existing one the current
 * FragmentManager. Each onResume publishes questions to FlowRegistry, registers the presenter as
 * the parent HostFragment's controller, shows the first screen once, and starts the presenter's
 * ConversationPoller; onPause stops the poller. onDestroy quits the poller's looper and drops the
 * presenter. On large screens a "select question" placeholder is shown while the details container
 * is empty.
 */
package com.helpshift.support.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.R;
import com.helpshift.support.faqs.QuestionListFragment;
import com.helpshift.support.contracts.FaqHost;
import com.helpshift.support.contracts.FaqPresenterHost;
import com.helpshift.support.controllers.FaqPresenter;
import com.helpshift.support.flows.Flow;
import com.helpshift.support.flows.FlowRegistry;
import com.helpshift.support.util.ConversationPoller;
import com.helpshift.support.util.FragmentUtils;

import java.util.List;

public class FaqFlowFragment extends ToolbarFragment implements FaqHost {
    public FaqPresenter presenter;
    private View divider;
    private View selectQuestionView;
    /**
     * Set only by newInstance, not kept in the arguments; published to FlowRegistry on every onResume().
     */
    public List<Flow> questions;

    public FaqFlowFragment() {}

    public static FaqFlowFragment newInstance(Bundle args, List<Flow> questions) {
        FaqFlowFragment fragment = new FaqFlowFragment();
        fragment.setArguments(args);
        fragment.questions = questions;
        return fragment;
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Reusing the presenter keeps its started flag, so a re-attached fragment does not rebuild
        // its first screen.
        if (presenter == null) {
            presenter = new FaqPresenter(this, context, getFragmentManager(), getArguments());
        } else {
            presenter.fragmentManager = getFragmentManager();
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__faq_flow_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        divider = view.findViewById(R.id.vertical_divider);
        selectQuestionView = view.findViewById(R.id.select_question_view);
    }

    @Override
    public final void onResume() {
        super.onResume();
        FlowRegistry.setFlows(questions);
        ((HostFragment) getParentFragment()).setController(this.presenter);
        FaqPresenter faqPresenter = this.presenter;
        // Show the first screen only once, chosen by the support mode
        if (!faqPresenter.started) {
            // A missing value reads as 0. Mode 2 places a SectionFragment and mode 3 a
            // QuestionFragment, both with the last argument false. Any other mode places a
            // QuestionListFragment in the list container with true.
            switch (faqPresenter.args.getInt("support_mode", 0)) {
                case 2:
                    {
                        SectionFragment sectionFragment = SectionFragment.newInstance(faqPresenter.args);
                        FragmentUtils.replaceFragment(faqPresenter.fragmentManager, R.id.list_fragment_container, sectionFragment, false);
                        break;
                    }
                case 3:
                    {
                        // The host's toolbar config is switched to single-question mode before the
                        // question is placed.
                        faqPresenter.host.getHostFragment().toolbarConfig.singleQuestionMode = true;
                        QuestionFragment questionFragment = QuestionFragment.newInstance(faqPresenter.args, 1);
                        int listContainer = R.id.list_fragment_container;
                        // Large screens put the question in single_question_container. Otherwise
                        // it replaces the list container; for example, largeScreen false gives
                        // list_fragment_container.
                        int containerId = faqPresenter.largeScreen ? R.id.single_question_container : listContainer;
                        FragmentUtils.replaceFragment(faqPresenter.fragmentManager, containerId, questionFragment, false);
                        break;
                    }
                default:
                    {
                        QuestionListFragment questionListFragment = QuestionListFragment.newInstance(faqPresenter.args);
                        FragmentUtils.replaceFragment(faqPresenter.fragmentManager, R.id.list_fragment_container, questionListFragment, true);
                        break;
                    }
            }
        }
        // Set after the switch, so every later resume of this presenter skips it.
        faqPresenter.started = true;
        ConversationPoller poller = this.presenter.poller;
        // running keeps the poll task from being posted twice; onPause() removes it and clears the flag.
        if (!poller.running) {
            poller.pollHandler.post(poller.pollTask);
            poller.running = true;
        }
        updateDetailsVisibility();
    }

    public final void updateDetailsVisibility() {
        // Applies only on large screens once the view exists. The placeholder is visible exactly
        // when no fragment sits in details_fragment_container.
        if (isLargeScreen && selectQuestionView != null) {
            if (getFragmentManager().findFragmentById(R.id.details_fragment_container) == null) {
                setDetailsVisible(true);
            } else {
                setDetailsVisible(false);
            }
        }
    }

    public final void setDetailsVisible(boolean visible) {
        if (selectQuestionView != null) {
            if (visible) {
                selectQuestionView.setVisibility(View.VISIBLE);
            } else {
                selectQuestionView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        ConversationPoller poller = presenter.poller;
        if (poller.running) {
            // Removing the callbacks drops the pending poll task. Clearing running lets the next
            // onResume() post it again.
            poller.pollHandler.removeCallbacks(poller.pollTask);
            poller.running = false;
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Once the looper quits, its handler delivers nothing more; with presenter null, a later
        // onAttach(Context) builds a fresh FaqPresenter.
        presenter.poller.pollHandler.getLooper().quit();
        presenter = null;
        // If the host set up search, its expand and query listeners are detached.
        HostFragment host = (HostFragment) getParentFragment();
        if (host.searchInitialized) {
            MenuItemCompat.setOnActionExpandListener(host.searchMenuItem, (MenuItemCompat.OnActionExpandListener) null);
            host.searchView.setOnQueryTextListener(null);
        }
    }

    @Override
    public final HostFragment getHostFragment() {
        return (HostFragment) getParentFragment();
    }

    @Override
    public final FaqPresenterHost getPresenterHost() {
        // Null once onDestroy() has run.
        return presenter;
    }

    /**
     * Does nothing before the view is created. GONE removes the divider from layout rather than
     * only hiding it.
     */
    public final void setDividerVisible(boolean visible) {
        if (divider != null) {
            if (visible==true) {
                divider.setVisibility(View.VISIBLE);
            } else {
                divider.setVisibility(View.GONE);
            }
        }
    }
}
