/*
 * Opens a chat screen when this option is chosen: launch() turns params into a Bundle with
 * SessionRegistry.toBundle, adds chatLaunchSource "support", and passes it to
 * flowListener.openChat. The listener must be assigned before launch(), as
 * DynamicFormFragment.onClick does.
 */
package com.helpshift.support.flows;

import android.os.Bundle;

import com.helpshift.support.SessionRegistry;
import com.helpshift.support.controllers.FlowListener;

import java.util.HashMap;

/**
 * ChatFlow models a chat flow
 */
public final class ChatFlow implements Flow {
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
        Bundle args = SessionRegistry.toBundle(params);
        args.putString("chatLaunchSource", "support");
        flowListener.openChat(args, true);
    }
}
