/*
 * Opens a contact-us conversation when this option is chosen: launch() converts params to a Bundle
 * and passes it to flowListener.openConversation, together with the list stored under
 * "customContactUsFlows" in params. Both params and flowListener must be non-null by then;
 * DynamicFormFragment assigns the listener just before calling launch().
 */
package com.helpshift.support.flows;

import com.helpshift.support.SessionRegistry;
import com.helpshift.support.controllers.FlowListener;

import java.util.HashMap;
import java.util.List;

/**
 * ContactUsFlow models a contact us flow
 */
public final class ContactUsFlow implements Flow {
    public FlowListener flowListener;
    private int type;
    private String title;
    private HashMap params;

    @Override
    public final int getType() {
        return type;
    }

    @Override
    public final String getTitle() {
        return title;
    }

    @Override
    public final void launch() {
        List customContactUsFlows = (List) params.get("customContactUsFlows");
        flowListener.openConversation(SessionRegistry.toBundle(params), true, customContactUsFlows);
    }
}
