/*
 * Conversations and their messages live in two static, insertion-ordered maps for the life of the
 * process. Every method is synchronized on the class, so all threads see one consistent state.
 * Messages are found by id or filtered by issue id, and updateReferredMessage changes a stored
 * message in place.
 */
package com.helpshift.support.storage;

import com.helpshift.support.models.ConversationData;
import com.helpshift.support.models.ConversationItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The messages of the conversations of this run, keyed by message id, in the order first saved.
 */
public final class ConversationStorage {
    /**
     * When an id is saved again its value is replaced, but the entry keeps its first position in
     * the order.
     */
    private static final Map<String, ConversationItem> messages = new LinkedHashMap<String, ConversationItem>();
    private static final Map<String, ConversationData> conversations = new LinkedHashMap<String, ConversationData>();

    /** Null when no conversation with this issue id was saved. */
    public static synchronized ConversationData getConversation(String issueId) {
        return conversations.get(issueId);
    }

    public static synchronized void saveConversation(ConversationData conversation) {
        // Saving a conversation under an existing issue id replaces the earlier one.
        conversations.put(conversation.issueId, conversation);
    }

    /**
     * Null when no message with this id was saved.
     */
    public static synchronized ConversationItem getMessage(String messageId) {
        return messages.get(messageId);
    }

    public static synchronized void saveMessage(ConversationItem message) {
        messages.put(message.messageId, message);
    }

    /**
     * The saved messages of one issue, oldest saved first.
     */
    public static synchronized List<ConversationItem> getMessages(String issueId) {
        List<ConversationItem> result = new ArrayList<ConversationItem>();
        // This is a linear scan over all messages; a null issueId matches the messages whose own
        // issue id is null.
        for (ConversationItem message : messages.values()) {
            if (issueId == null ? message.issueId == null : issueId.equals(message.issueId)) {
                result.add(message);
            }
        }
        return result;
    }

    /**
     * The message an upload referred to has been sent: it is no longer pending. An id with no
     * saved message is ignored.
     */
    public static synchronized void updateReferredMessage(String messageId) {
        ConversationItem message = messages.get(messageId);
        if (message != null) {
            // The stored object itself is changed, so a caller holding the instance returned by
            // getMessage sees pending become false.
            message.pending = false;
        }
    }
}
