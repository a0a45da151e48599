package com.helpshift.support.storage;

import com.helpshift.support.ConversationFilter;
import com.helpshift.support.ListItem;

import java.util.List;

import org.json.JSONArray;

/**
 * Storage contract for support conversations; reads by filter, by message id or in full all return
 * ListItem values.
 */
public interface ConversationStore {

    /**
     * Saves the given conversations.
     */
    void saveConversations(JSONArray conversations);

    /**
     * Gets conversations based on a filter
     */
    List<ListItem> getConversations(ConversationFilter filter);

    /**
     * Gets conversation item for the given message-id.
     */
    ListItem getConversation(String msgId);

    /**
     * Gets all the conversations.
     */
    List<ListItem> getAllConversations();

    /**
     * Deletes all the conversations.
     */
    void clearAll();

}
