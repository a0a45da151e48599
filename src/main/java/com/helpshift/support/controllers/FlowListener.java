/*
 * Implemented by the screen host that a chosen flow asks to show a chat, a conversation or a
 * nested list of flows.
 */
package com.helpshift.support.controllers;

import android.os.Bundle;

import com.helpshift.support.flows.Flow;

import java.util.List;

/**
 * Opens the screen a chosen flow leads to; the boolean asks for the screen to go on the back stack.
 */
public interface FlowListener {
    void openChat(Bundle args, boolean addToBackStack);

    /**
     * The contact-us flows travel beside the arguments, not inside the bundle.
     */
    void openConversation(Bundle args, boolean addToBackStack, List customContactUsFlows);

    void openFlowList(List<Flow> flows, boolean addToBackStack);
}
