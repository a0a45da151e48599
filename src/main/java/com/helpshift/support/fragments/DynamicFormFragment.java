/*
 * Shows a list of Flow options and launches the one tapped. newInstance supplies the flows and the
 * FlowListener, and onViewCreated sets up the RecyclerView. onResume attaches an OptionAdapter
 * with this fragment as click listener. onClick finds the flow by the tapped view's tag, gives it
 * the listener and calls launch(). onStart and onStop log the "dfo" and "dfc" events, skipping
 * configuration changes and the stop-and-return around a launched flow.
 */
package com.helpshift.support.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.helpshift.R;
import com.helpshift.support.AnalyticsTracker;
import com.helpshift.support.adapters.OptionAdapter;
import com.helpshift.support.controllers.FlowListener;
import com.helpshift.support.flows.ChatFlow;
import com.helpshift.support.flows.ContactUsFlow;
import com.helpshift.support.flows.Flow;
import com.helpshift.support.flows.ListFlow;
import com.helpshift.support.flows.QuestionFlow;
import com.helpshift.support.flows.SectionFlow;

import java.util.List;

/**
 * Fragment to display all the available flows to the user.
 */
public class DynamicFormFragment extends ToolbarFragment implements View.OnClickListener {
    /**
     * flows and flowListener are set only by newInstance, outside the arguments bundle; a fragment
     * made through the empty constructor has neither, and onResume() then shows no list.
     */
    private List<Flow> flows;
    private FlowListener flowListener;
    private RecyclerView recyclerView;
    /**
     * A click clears this so the next onStop() skips its event; onStart() sets it back to true.
     */
    private boolean pendingLog = true;

    public DynamicFormFragment() {}

    public static DynamicFormFragment newInstance(Bundle args, List<Flow> flowItems, FlowListener parentActivity) {
        DynamicFormFragment fragment = new DynamicFormFragment();
        fragment.setArguments(args);

        fragment.flows = flowItems;
        fragment.flowListener = parentActivity;

        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.hs__dynamic_form_fragment, container, false);
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.flow_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    }

    @Override
    public final void onResume() {
        super.onResume();

        if (flows != null) {
            // A new adapter is built on every resume. Clicks depend on each item view's tag
            // holding its Integer position in flows.
            recyclerView.setAdapter(new OptionAdapter(flows, this));
        }
    }

    @Override
    public void onClick(View view) {
        // The tag must be a non-null Integer within flows' bounds. Otherwise unboxing or get()
        // throws.
        int pos = (Integer) view.getTag();
        Flow flow = flows.get(pos);
        // After a tap, the stop caused by opening the flow does not log "dfc".
        pendingLog = false;

        // Give the selected flow the listener that opens its screen
        if (flow instanceof ChatFlow) {
            ChatFlow chatFlow = (ChatFlow) flow;
            chatFlow.flowListener = this.flowListener;
        } else if (flow instanceof SectionFlow) {
            SectionFlow sectionFlow = (SectionFlow) flow;
            sectionFlow.flowListener = this.flowListener;
        } else if (flow instanceof QuestionFlow) {
            QuestionFlow questionFlow = (QuestionFlow) flow;
            questionFlow.flowListener = this.flowListener;
        } else if (flow instanceof ListFlow) {
            ListFlow listFlow = (ListFlow) flow;
            listFlow.flowListener = this.flowListener;
        } else if (flow instanceof ContactUsFlow) {
            ContactUsFlow contactUsFlow = (ContactUsFlow) flow;
            contactUsFlow.flowListener = this.flowListener;
        }

        flow.launch();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Trace: a click sets pendingLog false, so onStop skips "dfc". When the user comes back,
        // onStart also skips "dfo" and only then resets the flag to true. A normal start and stop
        // logs both events.
        if (!isConfigChanging && pendingLog) {
            AnalyticsTracker.logEvent("dfo");
        }
        pendingLog = true;
        logDebugClassName();
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (!isConfigChanging && pendingLog) {
            AnalyticsTracker.logEvent("dfc");
        }
        logErrorClassName();
    }
}
