package com.helpshift.support.flows;

import com.helpshift.support.controllers.FlowListener;

import java.util.List;

/**
 * ListFlow models a flow selection option that leads directly to a list of Flow options for the
 * user to pick from
 */
public final class ListFlow implements Flow {
    public FlowListener flowListener;
    private int type;
    private String title;
    private List<Flow> flowItems;

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    /**
     * Opens the nested flowItems as a new list; flowListener must be assigned first, as
     * DynamicFormFragment does on click.
     */
    @Override
    public final void launch() {
        flowListener.openFlowList(flowItems, true);
    }
}
