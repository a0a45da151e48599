package com.helpshift.support.flows;

import java.util.List;

/**
 * Registry to hold and provide the current flows
 */

public final class FlowRegistry {
    /**
     * Null until setFlows runs; FaqFlowFragment overwrites it each time its onResume() runs.
     */
    private static List<Flow> flows = null;

    public static List<Flow> getFlows() {
        return flows;
    }

    public static void setFlows(List<Flow> flows) {
        FlowRegistry.flows = flows;
    }
}
