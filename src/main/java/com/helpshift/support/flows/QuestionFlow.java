/*
 * Opens a single FAQ question through the conversation path. launch() runs params through
 * SessionRegistry.prepareConfig and then toBundle, adds questionPublishId and support_mode 3, and
 * hands the Bundle plus the "customContactUsFlows" list from params to
 * flowListener.openConversation.
 */
package com.helpshift.support.flows;

import android.os.Bundle;

import com.helpshift.support.SessionRegistry;
import com.helpshift.support.controllers.FlowListener;

import java.util.HashMap;
import java.util.List;

public final class QuestionFlow implements Flow {
    public FlowListener flowListener;
    private int type;
    private String title;
    private String questionPublishId;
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
        Bundle args = SessionRegistry.toBundle(SessionRegistry.prepareConfig(params));
        args.putString("questionPublishId", questionPublishId);
        // Mode 3 is the value FaqFlowFragment.onResume() treats as single-question mode.
        args.putInt("support_mode", 3);
        List customContactUsFlows = (List) params.get("customContactUsFlows");
        flowListener.openConversation(args, true, customContactUsFlows);
    }
}
