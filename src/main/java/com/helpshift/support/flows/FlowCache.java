/*
 * Exposes one static, class-wide list of flows through getFlows().
 */
package com.helpshift.support.flows;

import java.util.List;

public final class FlowCache {
    private static List<Flow> flows = null;

    public static List<Flow> getFlows() {
        return flows;
    }
}
